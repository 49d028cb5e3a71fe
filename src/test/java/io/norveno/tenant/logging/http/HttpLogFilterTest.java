package io.norveno.tenant.logging.http;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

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
}
