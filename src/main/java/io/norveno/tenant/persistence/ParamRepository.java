package io.norveno.tenant.persistence;

import io.norveno.tenant.model.Param;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface ParamRepository extends BaseRepository<Param, Long> {

	/**
	 * Positional parameters: ?1 binds serviceName and ?2 binds tenantId, in declaration order.
	 */
	@Query("SELECT pr FROM Param pr WHERE pr.service.name = ?1 and pr.tenant.tenantId = ?2")
	Optional<List<Param>> findParamByServiceNameAndTenantId(final String serviceName, final String tenantId);

}
