package io.norveno.tenant.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * No defaults are given, so startup fails if any of these three properties is missing.
 */
@Configuration
public class TenantApplicationConfiguration {

    @Value("${multitenancy.application.name}")
    private String applicationName;

    @Value("${multitenancy.security.encryption-key}")
    private String encryptionKey;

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
}
