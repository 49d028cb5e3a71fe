/*
 * Finds the single TenantService link for a service name and tenant id through a JPQL query over
 * its service and tenant associations.
 */
package io.norveno.tenant.persistence;

import io.norveno.tenant.model.TenantService;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface TenantServiceRepository extends BaseRepository<TenantService, Long> {

	@Query("SELECT tsr FROM TenantService tsr WHERE tsr.service.name = ?1 and tsr.tenant.tenantId = ?2")
	Optional<TenantService> findTenantServiceByServiceNameAndTenantId(final String serviceName, final String tenantId);

}
