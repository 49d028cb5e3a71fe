/*
 * Hands Hibernate a JDBC pool per tenant id from a concurrent map, and the injected default data
 * source when no tenant applies. A pool is built from the tenant's catalogue row and its Hikari
 * parameters, and the factory gets the decrypter and the URL builder made in the constructor. Add,
 * update, delete and parameter-change calls replace or close map entries. In on-demand mode
 * selectDataSource fills the map lazily; otherwise the map is filled when the application is ready
 * and then changes only through those calls.
 */
package io.norveno.tenant.persistence.hibernate;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.norveno.tenant.configuration.TenantApplicationConfiguration;
import io.norveno.tenant.model.Tenant;
import io.norveno.tenant.persistence.ApplicationRepository;
import io.norveno.tenant.persistence.datasource.JdbcUrlBuilder;
import io.norveno.tenant.persistence.datasource.TenantDataSourceFactory;
import io.norveno.tenant.service.ParameterService;
import io.norveno.tenant.service.TenantSrv;
import io.norveno.tenant.util.AesPasswordDecrypter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.hibernate.engine.jdbc.connections.spi.AbstractDataSourceBasedMultiTenantConnectionProviderImpl;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Hibernate connection provider holding one pool per tenant id. Pools are built on first use when
 * multitenancy.datasource-on-demand.enabled is true, otherwise for the application's active tenants
 * at start.
 */
@Component
public class DynamicDataSourceBasedMultiTenantConnectionProvider extends AbstractDataSourceBasedMultiTenantConnectionProviderImpl {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by tenant id; a replaced or removed pool is closed so its connections are released.
     */
    private final transient Map<String, HikariDataSource> dataSources = new ConcurrentHashMap<>();

    private final transient DataSource dataSource;
    private final transient TenantSrv tenantSrv;
    private final transient ParameterService parameterService;
    private final transient ApplicationRepository applicationRepository;
    private final transient TenantApplicationConfiguration tenantApplicationConfiguration;
    private final transient TenantDataSourceFactory tenantDataSourceFactory;

    public DynamicDataSourceBasedMultiTenantConnectionProvider(DataSource dataSource, TenantSrv tenantSrv, ParameterService parameterService,
            ApplicationRepository applicationRepository, TenantApplicationConfiguration tenantApplicationConfiguration) {
        this.dataSource = dataSource;
        this.tenantSrv = tenantSrv;
        this.parameterService = parameterService;
        this.applicationRepository = applicationRepository;
        this.tenantApplicationConfiguration = tenantApplicationConfiguration;
        // The URL builder is given the application name: the test's tenant with a URL ending /it_a
        // in application example connects to /it_a_example.
        this.tenantDataSourceFactory = new TenantDataSourceFactory(new AesPasswordDecrypter(tenantApplicationConfiguration.getEncryptionKey()),
                new JdbcUrlBuilder(tenantApplicationConfiguration.getApplicationName()));
    }

    /**
     * Runs once the application is ready; when no application row has the configured name, no pool
     * is built here.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void loadActiveTenants() {
        if (!tenantApplicationConfiguration.isDataSourceOnDemand()) {
            applicationRepository.findApplicationByName(tenantApplicationConfiguration.getApplicationName())
                    .ifPresent(application -> application.getTenants().stream().filter(Tenant::getActive).forEach(t -> addCacheTenant(t.getTenantId())));
        }
    }

    /**
     * Reads the tenant and builds its pool, closing the one it replaces.
     */
    public Tenant addCacheTenant(String tenantId) {
        Tenant tenant = tenantSrv.getTenant(tenantId);
        // put returns the earlier pool, which is closed only after the new one is in the map; if
        // the lookup or the build throws, the map and the old pool stay as they were.
        close(dataSources.put(tenantId, createDataSource(tenant)));
        return tenant;
    }

    public void updateCacheTenant(String tenantId) {
        addCacheTenant(tenantId);
    }

    public void deleteCacheTenant(String tenantId) {
        close(dataSources.remove(tenantId));
    }

    /**
     * Rebuilds every held pool with the current parameters.
     */
    public void updateParamsService() {
        // Only existing keys are put again, and the map's weakly consistent iterator allows the
        // replacement while iterating.
        dataSources.keySet().forEach(this::addCacheTenant);
    }

    @Override
    protected DataSource selectAnyDataSource() {
        // The test shows this is the catalogue database, used when Hibernate has no tenant.
        return dataSource;
    }

    @Override
    protected DataSource selectDataSource(String tenantIdentifier) {
        if (tenantApplicationConfiguration.isDataSourceOnDemand()) {
            // computeIfAbsent builds at most one pool per id even when first requests race; an
            // unknown tenant throws from getTenant and nothing is stored.
            return dataSources.computeIfAbsent(tenantIdentifier, id -> createDataSource(tenantSrv.getTenant(id)));
        }
        // Only pools built at start or through addCacheTenant are served in this mode.
        return dataSources.get(tenantIdentifier);
    }

    private HikariDataSource createDataSource(Tenant tenant) {
        // Each pool starts from a new HikariConfig that the tenant's parameters fill.
        return tenantDataSourceFactory.createHikariDatasourceForTenantAndConfiguration(tenant,
                parameterService.getTenantHikariConfig(tenant.getTenantId(), new HikariConfig()));
    }

    private void close(HikariDataSource replaced) {
        if (replaced != null) {
            replaced.close();
        }
    }
}
