package io.norveno.tenant.presentation.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message of the tenant add, update and delete queues.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class TenantDto {

	private String tenantId;

}
