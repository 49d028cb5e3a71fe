/*
 * Tests ParameterService and ParamConfiguration, which both fetch the parameters of the current
 * tenant for application billing and pick one by PropertyCode. The tenant comes from
 * TenantContext, set to acme before each test and cleared after, so lookups are keyed by billing
 * and acme. A failed fetch leads to eviction of that tenant's cached entry. The Hikari path evicts
 * first and then fetches, so pool settings come from fresh values.
 */
package io.norveno.tenant.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.zaxxer.hikari.HikariConfig;

import io.norveno.tenant.TenantContext;
import io.norveno.tenant.configuration.ParamConfiguration;
import io.norveno.tenant.configuration.TenantApplicationConfiguration;
import io.norveno.tenant.enumeration.PropertyCode;
import io.norveno.tenant.exception.TenantParameterNotFound;
import io.norveno.tenant.model.Parameter;
import io.norveno.tenant.model.Property;
import io.norveno.tenant.model.Tenant;
import io.norveno.tenant.presentation.dto.HikariDto;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.springframework.test.util.ReflectionTestUtils;

class ParameterServiceTest {

    private final ParameterCacheableService cacheable = mock(ParameterCacheableService.class);
    private final ParamSrv paramSrv = mock(ParamSrv.class);
    private ParameterService service;
    private ParamConfiguration paramConfiguration;

    /**
     * Parameters are matched on the property's code string, so the helper stores the enum
     * constant's name as the code.
     */
    static Parameter param(String tenantId, PropertyCode code, String value) {
        Tenant tenant = new Tenant();
        tenant.setTenantId(tenantId);
        Property property = new Property();
        property.setCode(code.name());
        return Parameter.builder().tenant(tenant).property(property).value(value).build();
    }

    @BeforeEach
    void setUp() {
        TenantApplicationConfiguration configuration = mock(TenantApplicationConfiguration.class);
        when(configuration.getApplicationName()).thenReturn("billing");
        service = new ParameterService(configuration, cacheable);
        // ParamConfiguration gets its ParamSrv through a private field, which the test sets by
        // reflection using the field's name.
        paramConfiguration = new ParamConfiguration(configuration);
        ReflectionTestUtils.setField(paramConfiguration, "paramSrv", paramSrv);
        TenantContext.setTenantId("acme");
        // Three acme parameters: TZ with a value, IDENTITY_ENABLED as upper-case TRUE, and
        // URL_BASE with an empty value, which the later test expects to count as not found.
        List<Parameter> params = List.of(param("acme", PropertyCode.TZ, "UTC"), param("acme", PropertyCode.IDENTITY_ENABLED, "TRUE"),
                param("acme", PropertyCode.URL_BASE, ""));
        when(cacheable.getTenantParameters("billing", "acme")).thenReturn(params);
        when(paramSrv.getParams("billing", "acme")).thenReturn(params);
    }

    @AfterEach
    void tearDown() {
        TenantContext.clear();
    }

    @Test
    void findsTheCurrentTenantsParameterByCode() {
        // JAVA_OPTS is absent and gives an empty Optional; isParamEnabled accepts upper-case TRUE,
        // which Parameter's boolean value would read as false.
        assertThat(service.getParam(PropertyCode.TZ)).get().extracting(Parameter::getValue).isEqualTo("UTC");
        assertThat(service.getParam(PropertyCode.JAVA_OPTS)).isEmpty();
        assertThat(service.getParamValue(PropertyCode.TZ)).isEqualTo("UTC");
        assertThat(service.isParamEnabled(PropertyCode.IDENTITY_ENABLED)).isTrue();
        assertThat(service.isParamEnabled(PropertyCode.JAVA_OPTS)).isFalse();
        // Successful lookups must never evict the cache.
        verify(cacheable, never()).deleteTenantParametersByServiceId(any(), any());
    }

    @Test
    void missingOrEmptyValueIsNotFound() {
        // getParamValue throws TenantParameterNotFound both when the code is absent and when its
        // value is empty, and the message names the code and the tenant, as in URL_BASE acme.
        assertThatThrownBy(() -> service.getParamValue(PropertyCode.JAVA_OPTS)).isInstanceOf(TenantParameterNotFound.class);
        assertThatThrownBy(() -> service.getParamValue(PropertyCode.URL_BASE)).isInstanceOf(TenantParameterNotFound.class)
                .hasMessageContaining("URL_BASE acme");
    }

    @Test
    void failureEvictsTheTenantsCacheEntry() {
        // When the cache call throws, getParam answers empty instead of propagating, and it evicts
        // billing/acme so the next call fetches again.
        when(cacheable.getTenantParameters("billing", "acme")).thenThrow(new RuntimeException("no params"));
        assertThat(service.getParam(PropertyCode.TZ)).isEmpty();
        verify(cacheable).deleteTenantParametersByServiceId("billing", "acme");
    }

    @Test
    void hikariConfigTakesFreshPoolParameters() {
        // Stubbed for t2 rather than the bound acme, which shows that the tenant passed in is used
        // instead of the one in TenantContext.
        when(cacheable.getTenantParameters("billing", "t2")).thenReturn(List.of(param("t2", PropertyCode.HIKARI_MAXIMUM_POOL_SIZE, "7"),
                param("t2", PropertyCode.HIKARI_MINIMUM_IDLE, "2"), param("t2", PropertyCode.HIKARI_IDLE_TIMEOUT, "60000")));
        HikariConfig config = service.getTenantHikariConfig("t2", new HikariConfig());
        assertThat(config.getMaximumPoolSize()).isEqualTo(7);
        assertThat(config.getMinimumIdle()).isEqualTo(2);
        assertThat(config.getIdleTimeout()).isEqualTo(60000L);
        // Eviction must come before the fetch; in the other order the fetch could return stale
        // cached pool settings.
        InOrder order = inOrder(cacheable);
        order.verify(cacheable).deleteTenantParametersByServiceId("billing", "t2");
        order.verify(cacheable).getTenantParameters("billing", "t2");
    }

    @Test
    void paramConfigurationMatchesOrEvictsAndAnswersEmpty() {
        // ParamConfiguration returns the Parameter itself rather than an Optional.
        assertThat(paramConfiguration.getParam(PropertyCode.TZ).getValue()).isEqualTo("UTC");
        assertThat(paramConfiguration.isParamEnabled(PropertyCode.IDENTITY_ENABLED)).isTrue();
        verify(paramSrv, never()).deleteParamsByServiceId(any(), any());

        // A missing code gives a Parameter with a null value instead of null, and it evicts the
        // tenant's parameters through ParamSrv.
        assertThat(paramConfiguration.getParam(PropertyCode.JAVA_OPTS).getValue()).isNull();
        verify(paramSrv).deleteParamsByServiceId("billing", "acme");
    }

    @Test
    void paramConfigurationHikariParams() {
        when(paramSrv.getParams("billing", "t2")).thenReturn(List.of(param("t2", PropertyCode.HIKARI_MAXIMUM_POOL_SIZE, "7"),
                param("t2", PropertyCode.HIKARI_IDLE_TIMEOUT, "60000")));
        // Only maximum size 7 and idle timeout 60000 are present, and the expected DTO holds null
        // between them for the absent value.
        assertThat(paramConfiguration.getHikariParam("t2")).isEqualTo(new HikariDto(7, null, 60000L));
        when(paramSrv.getParams("billing", "t3")).thenThrow(new RuntimeException("no params"));
        // A fetch that throws gives an empty HikariDto instead of an exception.
        assertThat(paramConfiguration.getHikariParam("t3")).isEqualTo(new HikariDto());
    }
}
