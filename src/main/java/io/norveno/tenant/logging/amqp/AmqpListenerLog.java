/*
 * Collects one RabbitMQ listener call as a JSON log line. The constructor takes the start time and
 * the tenant bound to the current thread, so it must run after the tenant is set. write then adds
 * the elapsed time and logs the whole object through Jackson.
 */
package io.norveno.tenant.logging.amqp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.norveno.tenant.TenantContext;
import io.norveno.tenant.logging.GeneralLog;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log record for one RabbitMQ listener call, written as one JSON line.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class AmqpListenerLog extends GeneralLog {

  private static final Logger log = LoggerFactory.getLogger(AmqpListenerLog.class);

  private String tenantId;
  private String queueName;

  public AmqpListenerLog(String traceId) {
    super();
    setInitialTime(System.currentTimeMillis());
    setTraceId(traceId);
    // Read once here, so a tenant bound later is not recorded.
    setTenantId(TenantContext.getTenantId());
  }

  @Override
  public void write() {
    try {
      // Measured from construction: built at 1000 ms and written at 1250 ms gives 250.
      setDurationMillis(System.currentTimeMillis() - getInitialTime());
      // JavaTimeModule together with the disabled timestamp feature writes java.time values as ISO
      // text.
      ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
      mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
      log.info("{}", mapper.writeValueAsString(this));
    } catch (Exception e) {
      // A serialization failure is only logged, so it never reaches the listener.
      log.error("Error during write log", e);
    }
  }
}
