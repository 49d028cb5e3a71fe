package io.norveno.tenant.presentation.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Modelo de dados para configuração do pool Hikari do tenant
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class HikariDto {

	/**
	 * Boxed types, so null means the setting was not supplied.
	 */
	private Integer maximumPoolSize;
	private Integer minimumIdle;
	private Long idleTimeout;

}
