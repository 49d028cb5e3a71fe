/*
 * Checks two things about HttpLogFilter: which request paths shouldDisableHttpLog skips, and that
 * Spring can build the filter and TenantAspect from properties. The first check uses a filter
 * constructed directly with the flag true. The second starts a small application context with
 * mocked dependencies and reads private fields back.
 */
package io.norveno.tenant.logging.http;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import io.norveno.tenant.aspect.TenantAspect;
import io.norveno.tenant.persistence.ApplicationRepository;
import io.norveno.tenant.service.ParameterCacheableService;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;

class HttpLogFilterTest {

    private final HttpLogFilter filter = new HttpLogFilter(true);

    private boolean skipped(String uri) {
        return filter.shouldDisableHttpLog(new MockHttpServletRequest("GET", uri));
    }

    @Test
    void skipsActuatorSwaggerAndRootOnly() {
        assertThat(skipped("/actuator/health")).isTrue();
        assertThat(skipped("/api/swagger-ui/index.html")).isTrue();
        assertThat(skipped("/")).isTrue();
        assertThat(skipped("/tenant/configuration/migration")).isFalse();
        assertThat(skipped("/orders/")).isFalse();
    }

    @Test
    void scannedComponentsTakeTheirFlagAndNameFromTheSettings() {
        new ApplicationContextRunner()
                .withPropertyValues("espheroLoggingContext.enabled=true", "multitenancy.application.name=billing")
                .withBean(ParameterCacheableService.class, () -> mock(ParameterCacheableService.class))
                .withBean(ApplicationRepository.class, () -> mock(ApplicationRepository.class))
                .withBean(HttpLogFilter.class)
                .withBean(TenantAspect.class)
                .run(context -> {
                    assertThat(context).hasNotFailed();
                    // espheroLoggingContext.enabled must reach the filter's field and
                    // multitenancy.application.name must reach the aspect's applicationName;
                    // reading them by field name ties the test to those private names.
                    assertThat(ReflectionTestUtils.getField(context.getBean(HttpLogFilter.class), "espheroLoggingContext")).isEqualTo(true);
                    assertThat(ReflectionTestUtils.getField(context.getBean(TenantAspect.class), "applicationName")).isEqualTo("billing");
                });
    }
}
