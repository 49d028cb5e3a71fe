/*
 * Copies one Logback event into plain fields that Jackson can write, so a request log can carry
 * the events raised during the request.
 */
package io.norveno.tenant.logging.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.time.Instant;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The JSON-friendly form of one captured Logback event.
 */
@Getter
@ToString
@EqualsAndHashCode
public class LoggingEvent {

  private final Instant time;
  private final String level;
  private final String logger;
  private final String thread;
  private final String message;

  public LoggingEvent(ILoggingEvent event) {
    // Epoch milliseconds become an Instant, written as ISO text.
    this.time = Instant.ofEpochMilli(event.getTimeStamp());
    this.level = event.getLevel().toString();
    this.logger = event.getLoggerName();
    this.thread = event.getThreadName();
    // The formatted message already has its {} placeholders filled with the event's arguments.
    this.message = event.getFormattedMessage();
  }
}
