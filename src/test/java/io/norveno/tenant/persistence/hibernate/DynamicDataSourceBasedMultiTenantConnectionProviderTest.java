/*
 * Exercises DynamicDataSourceBasedMultiTenantConnectionProvider with real Hikari pools over
 * in-memory H2 databases, while the catalogue data source, tenant lookup, parameter service and
 * application repository are mocked. Each tenant's pool is built from its URL with the application
 * suffix and from its stored password, and it is sized by what parameterService returns. The tests
 * check when pools are built, replaced, closed and dropped. They cover two modes: building the
 * active tenants' pools at load, and building a tenant's pool only on its first selection.
 */
package io.norveno.tenant.persistence.hibernate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.norveno.tenant.configuration.TenantApplicationConfiguration;
import io.norveno.tenant.model.Application;
import io.norveno.tenant.model.Tenant;
import io.norveno.tenant.persistence.ApplicationRepository;
import io.norveno.tenant.service.ParameterService;
import io.norveno.tenant.service.TenantSrv;

import java.sql.Connection;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class DynamicDataSourceBasedMultiTenantConnectionProviderTest {

    private final DataSource catalogue = mock(DataSource.class);
    private final TenantSrv tenantSrv = mock(TenantSrv.class);
    private final ParameterService parameterService = mock(ParameterService.class);
    private final ApplicationRepository applications = mock(ApplicationRepository.class);
    /**
     * Read each time the stubbed getTenantHikariConfig runs, so changing it between calls changes
     * the size of pools built after that.
     */
    private int poolSize = 2;

    private static Tenant tenant(String tenantId, boolean active) {
        Tenant tenant = new Tenant();
        tenant.setTenantId(tenantId);
        tenant.setUrl("jdbc:h2:mem:" + tenantId);
        tenant.setDb("tenant");
        // "tenant", encrypted as in AESUtilsTest
        tenant.setPassword("uA27bsLNSpAkln/clKaclw==");
        tenant.setActive(active);
        return tenant;
    }

    /**
     * Stubs the configuration the provider reads: application billing, the key for the stored
     * password, and the on-demand switch; acme and beta are active tenants and off is inactive.
     */
    private DynamicDataSourceBasedMultiTenantConnectionProvider provider(boolean onDemand) {
        TenantApplicationConfiguration configuration = mock(TenantApplicationConfiguration.class);
        when(configuration.getApplicationName()).thenReturn("billing");
        when(configuration.getEncryptionKey()).thenReturn("example-key-0123");
        when(configuration.isDataSourceOnDemand()).thenReturn(onDemand);
        for (String id : List.of("acme", "beta", "off")) {
            when(tenantSrv.getTenant(id)).thenReturn(tenant(id, !"off".equals(id)));
        }
        // Returns the very HikariConfig passed as the second argument after setting its maximum
        // size, so whatever the provider already set on it is kept.
        when(parameterService.getTenantHikariConfig(any(), any())).thenAnswer(invocation -> {
            HikariConfig config = invocation.getArgument(1);
            config.setMaximumPoolSize(poolSize);
            return config;
        });
        return new DynamicDataSourceBasedMultiTenantConnectionProvider(catalogue, tenantSrv, parameterService, applications, configuration);
    }

    @Test
    void addBuildsTheTenantsPoolAndUpdateOrDeleteCloseIt() throws Exception {
        DynamicDataSourceBasedMultiTenantConnectionProvider provider = provider(false);
        assertThat(provider.addCacheTenant("acme").getTenantId()).isEqualTo("acme");
        try (Connection connection = provider.getConnection("acme")) {
            // The URL H2 reports shows that the _billing suffix was added; the user name is
            // compared ignoring case because H2 reports user names in upper case.
            assertThat(connection.getMetaData().getURL()).isEqualTo("jdbc:h2:mem:acme_billing");
            assertThat(connection.getMetaData().getUserName()).isEqualToIgnoringCase("tenant");
        }
        HikariDataSource first = (HikariDataSource) provider.selectDataSource("acme");

        // Updating must replace the pool and close the old one, or the old pool's connections
        // would stay open.
        provider.updateCacheTenant("acme");
        HikariDataSource second = (HikariDataSource) provider.selectDataSource("acme");
        assertThat(second).isNotSameAs(first);
        assertThat(first.isClosed()).isTrue();

        // updateParamsService is expected to rebuild pools with fresh parameters, so the new size
        // of 3 shows on the third pool and the second pool is closed.
        poolSize = 3;
        provider.updateParamsService();
        HikariDataSource third = (HikariDataSource) provider.selectDataSource("acme");
        assertThat(third.getMaximumPoolSize()).isEqualTo(3);
        assertThat(second.isClosed()).isTrue();

        // After deletion the tenant has no pool, and selectAnyDataSource falls back to the
        // catalogue source.
        provider.deleteCacheTenant("acme");
        assertThat(third.isClosed()).isTrue();
        assertThat(provider.selectDataSource("acme")).isNull();
        assertThat(provider.selectAnyDataSource()).isSameAs(catalogue);
    }

    @Test
    void withoutOnDemandPoolsOfActiveTenantsAreBuiltAtStart() {
        DynamicDataSourceBasedMultiTenantConnectionProvider provider = provider(false);
        Application application = new Application();
        application.setTenants(List.of(tenant("beta", true), tenant("off", false)));
        when(applications.findApplicationByName("billing")).thenReturn(Optional.of(application));

        // With on-demand off, loading asks the repository for billing's tenants and builds pools
        // only for active ones; off is never even looked up through tenantSrv.
        provider.loadActiveTenants();

        assertThat(provider.selectDataSource("beta")).isNotNull();
        assertThat(provider.selectDataSource("off")).isNull();
        verify(tenantSrv, never()).getTenant("off");
        // Deleting closes beta's pool, as the first test shows, so its H2 connections do not
        // outlive the test.
        provider.deleteCacheTenant("beta");
    }

    @Test
    void onDemandBuildsOnFirstUseOnly() {
        DynamicDataSourceBasedMultiTenantConnectionProvider provider = provider(true);
        // In on-demand mode, loading must not query the repository at all.
        provider.loadActiveTenants();
        verify(applications, never()).findApplicationByName(any());

        // The first selection builds beta's pool and the second must return the same instance; the
        // Hikari config is requested exactly once for beta.
        DataSource pool = provider.selectDataSource("beta");
        assertThat(pool).isNotNull();
        assertThat(provider.selectDataSource("beta")).isSameAs(pool);
        verify(parameterService).getTenantHikariConfig(eq("beta"), any());
        provider.deleteCacheTenant("beta");
    }
}
