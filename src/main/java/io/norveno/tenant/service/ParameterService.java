/*
 * Resolves per-tenant parameters for the application named in TenantApplicationConfiguration,
 * through ParameterCacheableService. getParam finds one property for the tenant in TenantContext.
 * getParamValue and isParamEnabled build on it to return a required string or a flag.
 * getTenantHikariConfig copies pool settings onto a given HikariConfig. A failed lookup is logged
 * and handled by evicting that tenant's cached list, so the next call reloads it from the
 * repository.
 */
package io.norveno.tenant.service;

import com.zaxxer.hikari.HikariConfig;

import io.norveno.tenant.TenantContext;
import io.norveno.tenant.configuration.TenantApplicationConfiguration;
import io.norveno.tenant.enumeration.PropertyCode;
import io.norveno.tenant.exception.TenantParameterNotFound;
import io.norveno.tenant.model.Parameter;
import io.norveno.tenant.util.LogBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ParameterService {

    private static final Logger log = LoggerFactory.getLogger(ParameterService.class);
    /**
     * Set once from configuration and used as the serviceName part of each paramCache key.
     */
    public String applicationName;

    private final ParameterCacheableService parameterCacheableService;

    public ParameterService(
            TenantApplicationConfiguration tenantApplicationConfiguration,
            ParameterCacheableService parameterCacheableService) {
        this.applicationName = tenantApplicationConfiguration.getApplicationName();
        this.parameterCacheableService = parameterCacheableService;
    }

    public Optional<Parameter> getParam(PropertyCode propertyCode) {
        String tenantId = TenantContext.getTenantId();

        try {
            // The list comes through the proxy, so a cached copy is used when present. It is
            // filtered again by tenant and by a property code equal to the enum name, and the
            // first match is returned.
            List<Parameter> params = parameterCacheableService.getTenantParameters(applicationName, tenantId);
            if(Objects.nonNull(params) && !params.isEmpty()) {
                return params.stream().filter(f -> f.getTenant().getTenantId().equals(tenantId) && f.getProperty().getCode().equals(propertyCode.name())).findFirst();
            }
        } catch (Exception e) {
            // A failed lookup evicts this tenant's cache entry and is logged at info level, and
            // the caller gets an empty Optional rather than the exception.
            clearCacheParam(tenantId);
            log.info(LogBuilder.of()
                    .header("========== Error trying to get a Param by propertyCode ==========")
                    .row("Tenant Context: ", tenantId)
                    .row("Service: ", applicationName)
                    .row("Property: ", propertyCode.name())
                    .row("Message: ", e.getLocalizedMessage())
                    .build()
            );
        }

        return Optional.empty();
    }

    public HikariConfig getTenantHikariConfig(String tenantId, HikariConfig hikariConfig) {
        try {
            // Evicting first means the pool settings are always read fresh from the repository.
            // The reloaded list is cached again for later getParam calls.
            clearCacheParam(tenantId);
            List<Parameter> params = parameterCacheableService.getTenantParameters(applicationName, tenantId);
            if (Objects.nonNull(params) && !params.isEmpty()) {
                // Only the three Hikari codes are applied and other parameters are ignored. If a
                // code appears twice, the later entry in the list wins.
                params.forEach(param -> {
                    if (param.getProperty().getCode().equals(PropertyCode.HIKARI_MAXIMUM_POOL_SIZE.name()))
                        hikariConfig.setMaximumPoolSize(param.getIntegerValue());

                    if (param.getProperty().getCode().equals(PropertyCode.HIKARI_MINIMUM_IDLE.name()))
                        hikariConfig.setMinimumIdle(param.getIntegerValue());

                    if (param.getProperty().getCode().equals(PropertyCode.HIKARI_IDLE_TIMEOUT.name()))
                        hikariConfig.setIdleTimeout(param.getLongValue());
                });
            }
            return hikariConfig;

        } catch (Exception e) {
            clearCacheParam(tenantId);
            log.error(LogBuilder.of()
                    .header("========== Error trying to get Hikari Params ==========")
                    .row("Tenant Context: ", tenantId)
                    .row("Service: ", applicationName)
                    .row("Message: ", e.getLocalizedMessage())
                    .build(), e
            );
            // On any error the HikariConfig passed in is returned, possibly with some settings
            // already applied before the failure.
            return hikariConfig;
        }
    }

    public Boolean isParamEnabled(PropertyCode propertyCode) {
        try {
            // A missing or empty value gives false. parseBoolean also gives false for any value
            // other than 'true', ignoring case.
            return Boolean.parseBoolean(getParamValue(propertyCode));
        } catch (TenantParameterNotFound e) {
            return Boolean.FALSE;
        }
    }

    public String getParamValue(PropertyCode propertyCode) {
        // A missing parameter is replaced by one with an empty value, so missing and empty both
        // end in TenantParameterNotFound below.
        Parameter param = getParam(propertyCode).orElse(Parameter.builder().value("").build());

        if (param.getValue() == null || param.getValue().isEmpty()) {
            throw new TenantParameterNotFound("Tenant parameter not found: " + propertyCode + " " + TenantContext.getTenantId());
        }

        return param.getValue();
    }

    public void clearCacheParam(String tenantId) {
        parameterCacheableService.deleteTenantParametersByServiceId(applicationName, tenantId);
    }
}
