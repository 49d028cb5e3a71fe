/*
 * Runs Flyway migrations for one tenant's database when a TenantMigration event arrives. A Redis
 * key per tenant and application guards each run. It connects with the tenant URL plus "_" plus
 * the application name, the tenant's db value as user, and the password decrypted with the
 * configured key. The key stays after a successful migration, so later events for the same tenant
 * and application skip it. TenantApplicationConfiguration creates this class as a bean, which is
 * what makes its injections and listener work.
 */
package io.norveno.tenant.flyway;

import io.norveno.tenant.event.TenantMigration;
import io.norveno.tenant.model.Tenant;
import io.norveno.tenant.persistence.TenantRepository;
import io.norveno.tenant.util.AESUtils;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class TenantFlywayMigration {

    Logger log = LoggerFactory.getLogger(this.getClass());

    @Value("${multitenancy.security.encryption-key}")
    private String encryptionKey;

    @Value("${multitenancy.application.name}")
    private String applicationName;

    @Autowired
    private TenantRepository tenantRepository;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    private final static String MIGRATION_KEY = "MIGRATION_EXECUTED";

    public void migrateTenant(Tenant tenant) {
        // Tenant "t1" and application "shop" give "MIGRATION_EXECUTED::t1::shop", so each
        // application migrates its own tenant databases separately.
        String cacheKey = String.format("%s::%s::%s", MIGRATION_KEY, tenant.getTenantId(), applicationName);

        Boolean isMigrationStarted = redisTemplate.opsForValue().setIfAbsent(cacheKey, "true");
        // Migration runs only when this call set the absent key, so one caller migrates at a time.
        // A null answer from Redis skips it. A failed run removes the key, so the next event retries.
        if (isMigrationStarted != null && isMigrationStarted.equals(true)) {
            try (Connection connection = DriverManager
                    .getConnection(tenant.getUrl()
                                    .concat("_")
                                    .concat(applicationName),
                            tenant.getDb(),
                            AESUtils.decrypt(encryptionKey, tenant.getPassword()))) {

                String scriptLocation = "classpath:db/migration/tenant";

                // Wraps the already open connection so Flyway works on it rather than opening its
                // own.
                DataSource tenantDataSource = new SingleConnectionDataSource(connection, false);

                // baselineOnMigrate lets Flyway migrate a non-empty public schema that has no
                // history table yet, by baselining it first.
                Flyway flyway = Flyway.configure().locations(scriptLocation)
                        .baselineOnMigrate(Boolean.TRUE)
                        .dataSource(tenantDataSource)
                        .schemas("public")
                        .load();
                flyway.migrate();

            } catch (Exception e) {
                // Decrypt, connect and migrate failures all end here and are not rethrown, so the
                // event publisher never sees them.
                log.error("Failed to run Flyway migrations for tenant " + tenant.getTenantId() + ": {}", e.getMessage());
                redisTemplate.delete(cacheKey);
            }

        }

    }

    @EventListener(TenantMigration.class)
    public void tenantMigrationListener(TenantMigration tenantMigration) {
        // Migrates the tenant carried by the event.
        migrateTenant(tenantMigration.getSource());
    }

}
