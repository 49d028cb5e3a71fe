/*
 * Loads every parameter belonging to a given service name and tenant id with a JPQL query over the
 * parameter's service and tenant associations.
 */
package io.norveno.tenant.persistence;

import io.norveno.tenant.model.Parameter;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface ParamRepository extends BaseRepository<Parameter, Long> {

	@Query("SELECT pr FROM Parameter pr WHERE pr.service.name = ?1 and pr.tenant.tenantId = ?2")
	Optional<List<Parameter>> findParamByServiceNameAndTenantId(final String serviceName, final String tenantId);

}
