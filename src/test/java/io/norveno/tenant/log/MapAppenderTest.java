/*
 * Checks that MapAppender, started on the shared logback context with application name billing,
 * keeps events in a map under the bracketed key [billing], so a second event replaces the first.
 * The appender is detached in finally so it does not stay attached to the shared named logger
 * after the test.
 */
package io.norveno.tenant.log;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class MapAppenderTest {

    @Test
    void keepsTheLatestEventUnderTheApplicationName() {
        Logger logger = (Logger) LoggerFactory.getLogger("map-appender-test");
        MapAppender appender = new MapAppender();
        appender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        appender.setApplicationName("billing");
        appender.start();
        logger.addAppender(appender);
        try {
            logger.info("first");
            logger.warn("second");
        } finally {
            logger.detachAppender(appender);
        }
        assertThat(appender.getEventMap()).containsOnlyKeys("[billing]");
        assertThat(appender.getEventMap().get("[billing]").getFormattedMessage()).isEqualTo("second");
    }
}
