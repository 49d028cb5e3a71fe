/*
 * Receives tenant and parameter events from this application's queues and applies them to the
 * dynamic connection provider's tenant cache. A new tenant is first added to the cache, and the
 * result is then migrated with Flyway. Updates and deletions only touch the cache, and parameter
 * reloads run only when the event names this application. Queue names are the application name
 * plus the event names declared in RabbitMultiTenancyConfig, and errors go to its
 * consultErrorHandler.
 */
package io.norveno.tenant.service;

import io.norveno.tenant.configuration.ParamConfiguration;
import io.norveno.tenant.flyway.TenantFlywayMigration;
import io.norveno.tenant.persistence.hibernate.DynamicDataSourceBasedMultiTenantConnectionProvider;
import io.norveno.tenant.presentation.dto.ParamDto;
import io.norveno.tenant.presentation.dto.TenantDto;
import io.norveno.tenant.rabbit.RabbitMultiTenancyConfig;

import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class RabbitMultiTenancyService {

    @Autowired
    @Qualifier("dynamicDataSourceBasedMultiTenantConnectionProvider")
    private DynamicDataSourceBasedMultiTenantConnectionProvider dynamicDataSourceBasedMultiTenantConnectionProvider;

    @Autowired
    @Qualifier("tenantFlywayMigrationInitializer")
    private TenantFlywayMigration tenantFlywayMigrationInitializer;

    /**
     * Resolves to the same name the config declares, for example billing.multi.tenancy.tenant.add
     * for an application named billing.
     */
    @RabbitListener(queues = "${multitenancy.application.name}." + RabbitMultiTenancyConfig.QUEUE_MULTI_TENANCY_TENANT_ADD,
            errorHandler = "consultErrorHandler")
    public void addTenant(TenantDto tenant) throws AmqpRejectAndDontRequeueException {
        // The tenant must be in the cache before migration, because migrateTenant receives what
        // addCacheTenant returns.
        tenantFlywayMigrationInitializer.migrateTenant(dynamicDataSourceBasedMultiTenantConnectionProvider.addCacheTenant(tenant.getTenantId()));
    }

    @RabbitListener(queues = "${multitenancy.application.name}." + RabbitMultiTenancyConfig.QUEUE_MULTI_TENANCY_TENANT_UPDATE,
            errorHandler = "consultErrorHandler")
    public void updateTenant(TenantDto tenant) throws AmqpRejectAndDontRequeueException {
        dynamicDataSourceBasedMultiTenantConnectionProvider.updateCacheTenant(tenant.getTenantId());
    }

    @RabbitListener(queues = "${multitenancy.application.name}." + RabbitMultiTenancyConfig.QUEUE_MULTI_TENANCY_TENANT_DELETE,
            errorHandler = "consultErrorHandler")
    public void deleteTenant(TenantDto tenant) throws AmqpRejectAndDontRequeueException {
        dynamicDataSourceBasedMultiTenantConnectionProvider.deleteCacheTenant(tenant.getTenantId());
    }

    @RabbitListener(queues = "${multitenancy.application.name}." + RabbitMultiTenancyConfig.QUEUE_MULTI_TENANCY_PARAM, errorHandler = "consultErrorHandler")
    public void updateParams(ParamDto param) throws AmqpRejectAndDontRequeueException {
        // Every application sees every parameter event through the fanout exchange, so events
        // naming another application are ignored here.
        if (ParamConfiguration.applicationName.equals(param.getApplicationName())) {
            dynamicDataSourceBasedMultiTenantConnectionProvider.updateParamsService();
        }
    }

}
