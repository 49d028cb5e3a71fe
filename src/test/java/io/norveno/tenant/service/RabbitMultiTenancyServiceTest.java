package io.norveno.tenant.service;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import io.norveno.tenant.configuration.ParamConfiguration;
import io.norveno.tenant.persistence.hibernate.DynamicDataSourceBasedMultiTenantConnectionProvider;
import io.norveno.tenant.presentation.dto.ParamDto;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class RabbitMultiTenancyServiceTest {

    @Test
    void updateParamsRebuildsPoolsOnlyForThisApplication() {
        ParamConfiguration.applicationName = "billing";
        DynamicDataSourceBasedMultiTenantConnectionProvider provider = mock(DynamicDataSourceBasedMultiTenantConnectionProvider.class);
        RabbitMultiTenancyService service = new RabbitMultiTenancyService();
        ReflectionTestUtils.setField(service, "dynamicDataSourceBasedMultiTenantConnectionProvider", provider);

        service.updateParams(new ParamDto("orders"));
        service.updateParams(new ParamDto(null));
        verify(provider, never()).updateParamsService();

        service.updateParams(new ParamDto("billing"));
        verify(provider).updateParamsService();
    }
}
