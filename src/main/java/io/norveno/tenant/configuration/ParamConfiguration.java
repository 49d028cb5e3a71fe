/*
 * Resolves per-tenant configuration parameters for the running application through the cached
 * ParamSrv lookup, keyed by the application name captured at construction and a tenant id.
 * getParam reads the tenant from TenantContext and returns the first parameter matching that
 * tenant and property code. On any failure it evicts the tenant's cache entry and returns an empty
 * Parameter. getHikariParam evicts first so pool settings are reloaded from the repository, then
 * copies three pool codes into a HikariDto.
 */
package io.norveno.tenant.configuration;

import io.norveno.tenant.TenantContext;
import io.norveno.tenant.enumeration.PropertyCode;
import io.norveno.tenant.model.Parameter;
import io.norveno.tenant.presentation.dto.HikariDto;
import io.norveno.tenant.service.ParamSrv;
import io.norveno.tenant.service.ServiceSrv;
import io.norveno.tenant.util.LogBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ParamConfiguration {

	protected final Logger log = LoggerFactory.getLogger(ParamConfiguration.class);
	public Map<String, List<Parameter>> mapParams = new HashMap<>();

	/**
	 * Static and overwritten by each constructed instance; every lookup and eviction uses it as
	 * the service-name half of the cache key.
	 */
	public static String applicationName;
	
	@Autowired
	private ServiceSrv serviceSrv;

	@Autowired
	private ParamSrv paramSrv;

    public ParamConfiguration(final TenantApplicationConfiguration tenantApplicationConfiguration) {
        applicationName = tenantApplicationConfiguration.getApplicationName();
    }

    public Parameter getParam(final PropertyCode propertyCode) {
		final var tenantId = TenantContext.getTenantId();
		// Built before the try so the catch block can append the exception message to the same
		// header and rows.
		final var logBuilder = LogBuilder.of().header("========== Error trying to get a Param by propertyCode ==========")
				.row("Tenant Context: ", tenantId)
				.row("Service: ", applicationName)
				.row("Property: ", propertyCode.name());

		try {
			final List<Parameter> params = paramSrv.getParams(applicationName, tenantId);
			if (Objects.nonNull(params) && params.size() > 0) {
				// If no element matches, get() throws NoSuchElementException, which the catch
				// turns into a cache eviction plus an empty Parameter.
				return params.stream()
					.filter(f -> f.getTenant().getTenantId().equals(tenantId) && f.getProperty().getCode().equals(propertyCode.name()))
					.findFirst()
					.get();
			}
		} catch(final Exception e) {
			// Evicting means the next call reloads from the repository instead of reusing the same
			// cached list.
			this.clearCacheParam(tenantId);
			this.log.info(logBuilder
					.row("Message: ", e.getLocalizedMessage())
					.build());
		}
		return new Parameter();
	}

	public Parameter getParam(final String tenantId, final PropertyCode propertyCode) {
		// The tenant stays set in TenantContext after this call returns.
		TenantContext.setTenantId(tenantId);
		return this.getParam(propertyCode);
	}

	public HikariDto getHikariParam(final String tenantId) {
		try {
			// Evicts before reading, so this call always bypasses any cached list for the tenant.
			this.clearCacheParam(tenantId);
			final HikariDto hikariDto = new HikariDto();
			final List<Parameter> params = paramSrv.getParams(applicationName, tenantId);

			if (Objects.nonNull(params) && params.size() > 0) {
				params
					.stream()
					.forEach(param -> {
						// Codes are compared by enum name; if a code occurs twice, the later
						// parameter's value wins.
						if (param.getProperty().getCode().equals(PropertyCode.HIKARI_MAXIMUM_POOL_SIZE.name())) {
							hikariDto.setMaximumPoolSize(param.getIntegerValue());
						}
						if (param.getProperty().getCode().equals(PropertyCode.HIKARI_MINIMUM_IDLE.name())) {
							hikariDto.setMinimumIdle(param.getIntegerValue());
						}
						if (param.getProperty().getCode().equals(PropertyCode.HIKARI_IDLE_TIMEOUT.name())) {
							hikariDto.setIdleTimeout(param.getLongValue());
						}
					});
			}
			return hikariDto;
		} catch(final Exception e) {
			this.clearCacheParam(tenantId);
			this.log.info(LogBuilder.of().header("========== Error trying to get Hikari Params ==========")
					.row("Tenant Context: ", tenantId)
					.row("Service: ", applicationName)
					.row("Message: ", e.getLocalizedMessage())
					.build());
		}
		return new HikariDto();
	}

	public Boolean isParamEnabled(final PropertyCode propertyCode) {
		// Any value other than "true" (ignoring case), including null, gives false, so a missing
		// parameter reads as disabled.
		return Boolean.parseBoolean(this.getParam(propertyCode).getValue());
	}

	/**
	 * Evicts the "applicationName-tenantId" entry of paramCache.
	 */
	public void clearCacheParam(final String tenantId) {
		paramSrv.deleteParamsByServiceId(applicationName, tenantId);
	}

}
