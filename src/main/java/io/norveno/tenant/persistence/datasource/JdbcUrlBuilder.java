/*
 * Builds a tenant's JDBC URL from its base URL, "_", the configured datasource name, and any
 * options after a "?".
 */
package io.norveno.tenant.persistence.datasource;

import io.norveno.tenant.model.Tenant;

/**
 * Componente que constrói a url de conexao do banco.
 *
 */
public class JdbcUrlBuilder {

    private final String datasourceName;

    public JdbcUrlBuilder(String datasourceName) {
        this.datasourceName = datasourceName;
    }

    public String build(Tenant tenant) {
        StringBuilder jdbcUrl = new StringBuilder();

        jdbcUrl.append(tenant.getUrl()).append("_").append(datasourceName);

        String options  = tenant.getJdbcOptions();

        if (options != null && !options.isEmpty()) {
            jdbcUrl.append(options.startsWith("?") ? options : "?" + options);
        }

        return jdbcUrl.toString();
    }

}
