/*
 * Spring configuration that exposes the tenant properties, registers the Flyway migration bean and
 * sets the value format of the workerRunning Redis cache. @EnableCaching turns on Spring's cache
 * annotations.
 */
package io.norveno.tenant.configuration;

import io.norveno.tenant.flyway.TenantFlywayMigration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.cache.RedisCacheManagerBuilderCustomizer;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.serializer.GenericToStringSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext.SerializationPair;

@Configuration
@EnableCaching
public class TenantApplicationConfiguration {

    @Value("${multitenancy.application.name}")
    private String applicationName;

    @Value("${multitenancy.security.encryption-key}")
    private String encryptionKey;

    /**
     * Neither this nor the two fields above has a default, so startup fails if any of their
     * properties is absent.
     */
    @Value("${multitenancy.datasource-on-demand.enabled}")
    private boolean dataSourceOnDemand;

    public String getApplicationName() {
        return applicationName;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public boolean isDataSourceOnDemand() {
        return dataSourceOnDemand;
    }

    /**
     * Registered as a bean so Spring injects its fields and delivers TenantMigration events to its
     * listener.
     */
    @Bean
    public TenantFlywayMigration tenantFlywayMigrationInitializer() {
        return new TenantFlywayMigration();
    }

    /**
     * ParameterCacheableService.workerRunning reads the workerRunning entries as numeric text.
     */
    @Bean
    public RedisCacheManagerBuilderCustomizer workerRunningCacheCustomizer() {
        // Changes only the workerRunning cache, and other caches keep the default configuration.
        // Values are written with Integer's toString, so 1 is stored as "1".
        return builder -> builder.withCacheConfiguration("workerRunning", RedisCacheConfiguration.defaultCacheConfig()
                .serializeValuesWith(SerializationPair.fromSerializer(new GenericToStringSerializer<>(Integer.class))));
    }
}
