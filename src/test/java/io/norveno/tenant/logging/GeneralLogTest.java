/*
 * Checks that a GeneralLog built through HttpLog's builder with only a trace id can still take a
 * logback event, which becomes the single entry of getLogs with the message order saved.
 */
package io.norveno.tenant.logging;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import io.norveno.tenant.logging.http.HttpLog;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class GeneralLogTest {

    @Test
    void aLogBuiltWithoutEventsTakesTheFirstOne() {
        Logger logger = (Logger) LoggerFactory.getLogger("orders");
        GeneralLog log = HttpLog.builder().traceId("trace").build();
        log.log(new ch.qos.logback.classic.spi.LoggingEvent(null, logger, Level.INFO, "order saved", null, null));
        assertThat(log.getLogs()).extracting("message").containsExactly("order saved");
    }
}
