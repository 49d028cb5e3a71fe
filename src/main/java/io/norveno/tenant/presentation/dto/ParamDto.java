package io.norveno.tenant.presentation.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message of the parameter queue: the application whose parameters changed.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ParamDto {

	private String applicationName;

}
