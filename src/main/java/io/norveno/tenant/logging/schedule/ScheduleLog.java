/*
 * Log record for one scheduled run. The constructor stamps the start time, trace id, schedule name
 * and the tenant id current at construction. write fills in the elapsed duration and emits the
 * whole object, including whatever GeneralLog exposes, as one JSON line at info; a serialization
 * failure is logged, not thrown.
 */
package io.norveno.tenant.logging.schedule;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.norveno.tenant.TenantContext;
import io.norveno.tenant.logging.GeneralLog;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@SuperBuilder
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ScheduleLog extends GeneralLog {

  private static final Logger log = LoggerFactory.getLogger(ScheduleLog.class);

  private String tenantId;
  private String scheduleName;

  /**
   * The builder generated by SuperBuilder does not run this constructor, so built instances get a
   * start time and tenant only if these are passed in.
   */
  public ScheduleLog(String traceId, String scheduleName) {
    super();
    setInitialTime(System.currentTimeMillis());
    setTraceId(traceId);
    setScheduleName(scheduleName);
    setTenantId(TenantContext.getTenantId());
  }

  @Override
  public void write() {
    try {
      setDurationMillis(System.currentTimeMillis() - getInitialTime());
      ObjectMapper mapper = new ObjectMapper();
      mapper.registerModule(new JavaTimeModule());
      mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      // With timestamps disabled, any java.time values serialize as ISO-8601 text instead of
      // numbers.
      mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

      String jsonLog = mapper.writeValueAsString(this);
      log.info("{}", jsonLog);
    } catch (Exception e) {
      log.error("Error during write log", e);
    }
  }

}
