/*
 * Registers the tenant-event listener service as a bean, but only when multitenancy and tenant
 * Flyway migration are both enabled or left unset.
 */
package io.norveno.tenant.rabbit;

import io.norveno.tenant.service.RabbitMultiTenancyService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@ConditionalOnProperty(name = "multitenancy.enabled", havingValue = "true", matchIfMissing = true)
public class RabbitConfiguration {

    /**
     * DependsOn makes the migration initializer bean exist first, since the service hands new
     * tenants to it.
     */
    @Bean
    @ConditionalOnProperty(name = "multitenancy.tenant.flyway.enabled", havingValue = "true", matchIfMissing = true)
    @DependsOn("tenantFlywayMigrationInitializer")
    public RabbitMultiTenancyService rabbitMultiTenancyService() {
        return new RabbitMultiTenancyService();
    }
}
