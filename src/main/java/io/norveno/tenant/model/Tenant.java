/*
 * Catalogue row for one tenant: everything needed to open a pool on its database. The connection
 * provider reads it through TenantSrv and passes it to the pool factory.
 */
package io.norveno.tenant.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A tenant of the catalogue: url is the JDBC url of its databases without the application suffix,
 * db the database user and password that user's password, AES-encrypted.
 */
@Entity
@Table(name = "t_tenant", schema = "tenant")
public class Tenant extends BaseEntity<Long> {

    private static final long serialVersionUID = 1L;

    /**
     * Unique, non-null key; the same string is the X-TENANT-ID header value, the TenantContext
     * value and the key of the provider's pool map.
     */
    @Column(name = "tenant_id", unique = true, nullable = false)
    private String tenantId;

    @Column(name = "url")
    private String url;

    @Column(name = "db")
    private String db;

    @Column(name = "password")
    private String password;

    /**
     * Passed to the pool factory together with the rest of the row.
     */
    @Column(name = "jdbc_options")
    private String jdbcOptions;

    /**
     * At start, without on-demand pools, only tenants whose flag is true get a pool; a job run
     * skips inactive tenants as well, as the test shows.
     */
    @Column(name = "active")
    private Boolean active;

    public String getTenantId() {
        return tenantId;
    }

    public String getUrl() {
        return url;
    }

    public String getDb() {
        return db;
    }

    public String getPassword() {
        return password;
    }

    public String getJdbcOptions() {
        return jdbcOptions;
    }

    public Boolean getActive() {
        return active;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setJdbcOptions(String jdbcOptions) {
        this.jdbcOptions = jdbcOptions;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
