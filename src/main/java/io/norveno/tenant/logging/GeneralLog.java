/*
 * Base record for one unit of traced work: a trace id, start time, duration, method name, stack
 * trace and the logback events captured while the work ran. Subclasses fill the fields, append
 * events through log(), and emit the record by implementing write(). Objects come either from
 * subclass constructors that use the setters, or from the nested self-typed builder, whose values
 * the protected constructor copies across.
 */
package io.norveno.tenant.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.norveno.tenant.logging.logback.LoggingEvent;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public abstract class GeneralLog {
    private final static Logger log = LoggerFactory.getLogger(GeneralLog.class);

    protected String traceId;
    protected Long initialTime;
    protected Long durationMillis;
    protected String method;
    protected String stackTrace;
    /**
     * Starts empty and only grows through log() or setLogs(); it is a plain ArrayList, so appends
     * from several threads need outside coordination.
     */
    protected List<LoggingEvent> logs = new ArrayList<>();

    abstract protected void write() throws JsonProcessingException;

    /**
     * Wraps the event in the project's LoggingEvent before storing it and returns this, so calls
     * can be chained.
     */
    public GeneralLog log(ILoggingEvent event) {
        this.logs.add(new LoggingEvent(event));
        return this;
    }

    /**
     * Takes the builder's list reference as is, without a copy. If logs() was never called on the
     * builder, the field gets a new empty list, as the field initializer gives.
     */
    protected GeneralLog(GeneralLogBuilder<?, ?> b) {
        this.traceId = b.traceId;
        this.initialTime = b.initialTime;
        this.durationMillis = b.durationMillis;
        this.method = b.method;
        this.stackTrace = b.stackTrace;
        this.logs = b.logs == null ? new ArrayList<>() : b.logs;
    }

    /**
     * C is the built type and B the concrete builder; every setter returns self(), so a subclass
     * builder keeps its own type through a chain of inherited calls.
     */
    public static abstract class GeneralLogBuilder<C extends GeneralLog, B extends GeneralLogBuilder<C, B>> {
        private String traceId;
        private Long initialTime;
        private Long durationMillis;
        private String method;
        private String stackTrace;
        private List<LoggingEvent> logs;

        protected abstract B self();

        public abstract C build();

        public B traceId(String traceId) {
            this.traceId = traceId;
            return self();
        }

        public B initialTime(Long initialTime) {
            this.initialTime = initialTime;
            return self();
        }

        public B durationMillis(Long durationMillis) {
            this.durationMillis = durationMillis;
            return self();
        }

        public B method(String method) {
            this.method = method;
            return self();
        }

        public B stackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
            return self();
        }

        public B logs(List<LoggingEvent> logs) {
            this.logs = logs;
            return self();
        }

        public String toString() {
            return "GeneralLog.GeneralLogBuilder(traceId=" + this.traceId + ", initialTime=" + this.initialTime + ", durationMillis=" + this.durationMillis + ", method=" + this.method + ", stackTrace=" + this.stackTrace + ", logs=" + this.logs + ")";
        }
    }
}
