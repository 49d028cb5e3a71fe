package io.norveno.tenant.persistence.datasource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.norveno.tenant.model.Tenant;
import io.norveno.tenant.util.PasswordDecrypter;

/**
 * Fabrica de Datasources para um tenant
 *
 */
public class TenantDataSourceFactory {

	private final PasswordDecrypter passwordDecrypter;
	private final JdbcUrlBuilder jdbcUrlBuilder;

	public TenantDataSourceFactory(final PasswordDecrypter passwordDecrypter,final JdbcUrlBuilder jdbcUrlBuilder) {
		this.passwordDecrypter = passwordDecrypter;
		this.jdbcUrlBuilder = jdbcUrlBuilder;
	}

	/**
	 * Cria um {@link HikariDataSource} a partir do tenant. Copia as informações do
	 * {@link HikariConfig} recebido para uma nova configuração, define o usuário,
	 * a url de conexão e o nome do pool do tenant e decodifica a senha criptografada.
	 *
	 * @param tenant                O {@link Tenant} para o qual será criado um {@link HikariDataSource}.
	 * @param tenantHikariConfig    O {@link HikariConfig} com dados do pool.
	 * @return Novo {@link HikariDataSource}.
	 */
	public HikariDataSource createHikariDatasourceForTenantAndConfiguration(final Tenant tenant, final HikariConfig tenantHikariConfig){
		final HikariConfig config = new HikariConfig();
		// Copies the shared pool settings into a fresh config, so per-tenant values never modify
		// tenantHikariConfig.
		tenantHikariConfig.copyStateTo(config);
		// The tenant's db value serves as the database user name.
		config.setUsername(tenant.getDb());
		config.setPassword(passwordDecrypter.decrypt(tenant.getPassword()));
		config.setJdbcUrl(jdbcUrlBuilder.build(tenant));
		// Example: tenantId "acme" gives pool "acme_POOL"; names are distinct only while tenantIds
		// are.
		config.setPoolName(tenant.getTenantId() + "_POOL");

		// Each call opens a new pool, which the caller owns and must close.
		return new HikariDataSource(config);
	}

}
