/*
 * Checks that JdbcUrlBuilder appends an underscore and the application name to the tenant URL's
 * database, then the tenant's JDBC options after exactly one question mark. Null and empty options
 * add nothing. Options that already start with ? get no second one, so acme becomes
 * acme_billing?ssl=false&a=b.
 */
package io.norveno.tenant.persistence.datasource;

import static org.assertj.core.api.Assertions.assertThat;

import io.norveno.tenant.model.Tenant;

import org.junit.jupiter.api.Test;

class JdbcUrlBuilderTest {

    private static String build(String options) {
        Tenant tenant = new Tenant();
        tenant.setUrl("jdbc:postgresql://localhost:5432/acme");
        tenant.setJdbcOptions(options);
        return new JdbcUrlBuilder("billing").build(tenant);
    }

    @Test
    void appendsApplicationAndOptionsWithOneQuestionMark() {
        assertThat(build(null)).isEqualTo("jdbc:postgresql://localhost:5432/acme_billing");
        assertThat(build("")).isEqualTo("jdbc:postgresql://localhost:5432/acme_billing");
        assertThat(build("ssl=false")).isEqualTo("jdbc:postgresql://localhost:5432/acme_billing?ssl=false");
        assertThat(build("?ssl=false&a=b")).isEqualTo("jdbc:postgresql://localhost:5432/acme_billing?ssl=false&a=b");
    }
}
