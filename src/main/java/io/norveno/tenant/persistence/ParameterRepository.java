/*
 * Spring Data repository for Parameter rows, with one JPQL lookup by service name and tenant
 * identifier.
 */
package io.norveno.tenant.persistence;

import io.norveno.tenant.model.Parameter;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

/**
 * Interface para crud de Entidades (Parameter)
 *
 */
public interface ParameterRepository extends BaseRepository<Parameter, Long> {

	/**
	 * The parameters are positional: ?1 binds serviceName and ?2 binds tenantId, following the
	 * argument order.
	 */
	@Query("SELECT pr FROM Parameter pr WHERE pr.service.name = ?1 and pr.tenant.tenantId = ?2")
	Optional<List<Parameter>> findParamByServiceNameAndTenantId(String serviceName, String tenantId);
}
