/*
 * Looks up a catalogue tenant by its tenant id for callers such as the connection provider.
 */
package io.norveno.tenant.service;

import io.norveno.tenant.model.Tenant;
import io.norveno.tenant.persistence.TenantRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TenantSrv {

    @Autowired
    private TenantRepository tenantRepository;

    /**
     * Throws RuntimeException when no tenant has this tenantId.
     */
    public Tenant getTenant(final String tenantId) {
        // The exception propagates, so a missing tenant stops the pool build in the provider
        // before the pool map changes.
        return tenantRepository.findTenantByTenantId(tenantId).orElseThrow(() -> {
            return new RuntimeException("Erro ao pesquisar o Tenant por tenantId " + tenantId);
        });
    }
}
