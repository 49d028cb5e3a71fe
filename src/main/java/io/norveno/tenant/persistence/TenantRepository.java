package io.norveno.tenant.persistence;

import io.norveno.tenant.model.Tenant;

import java.util.Optional;

/**
 * Interface para crud de Entidades (Tenant)
 *
 */
public interface TenantRepository extends BaseRepository<Tenant, Long> {

    /**
     * Looks up by the tenantId column, not the numeric primary key.
     */
    Optional<Tenant> findTenantByTenantId(String tenantId);

}
