/*
 * Logback appender that hands each logging event to the current log held by LogContextHolder. It
 * drops events from threads named main, in any letter case, and events that arrive while no
 * current log is set. start and stop only log a line before delegating.
 */
package io.norveno.tenant.logging.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import io.norveno.tenant.logging.LogContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingAppender extends AppenderBase<ILoggingEvent> {

  private static final Logger log = LoggerFactory.getLogger(LoggingAppender.class);

  @Override
  public void start() {
    log.info("Iniciando LoggingAppender");
    super.start();
  }

  @Override
  public void stop() {
    log.info("Fechando LoggingAppender");
    super.stop();
  }

  @Override
  protected void append(ILoggingEvent event) {
    // nao fazemos log de eventos da thread main
    if (!"main".equalsIgnoreCase(event.getThreadName())) {
      if (LogContextHolder.getInstance().getActualLog() != null) {
        LogContextHolder.getInstance().getActualLog().log(event);
      }
    }
  }

}
