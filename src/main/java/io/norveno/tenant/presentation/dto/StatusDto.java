/*
 * HTTP response body; the migration endpoint answers with status UP and its message.
 */
package io.norveno.tenant.presentation.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class StatusDto {

	public static final String UP = "UP";

	private String status;
	private String message;

}
