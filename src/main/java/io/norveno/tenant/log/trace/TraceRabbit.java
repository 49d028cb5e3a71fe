/*
 * Records one message-queue operation for the log, measured from construction to write. The
 * constructor assigns a random request UUID and the start time. write(method, queues, params,
 * status) stores those values and the elapsed time, then calls prepareLog. prepareLog serializes
 * the object with Jackson and logs it at info, warn or error according to the status string. The
 * @JsonIgnore fields are left out of the JSON, and write always ends by calling clearActual on the
 * TraceContextHolder instance.
 */
package io.norveno.tenant.log.trace;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

import net.logstash.logback.marker.Markers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;

public class TraceRabbit {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Status values compared by exact, case-sensitive equality. DEBUG and ERROR match neither
	 * level test, so both are logged at error.
	 */
	public static String INFO = "INFO";
	public static String WARN = "WARN";
	public static String DEBUG = "DEBUG";
	public static String ERROR = "ERROR";

	@JsonIgnore
	private String serviceName = "";
	private String tenantId;
	private String uuidRequest;

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private LocalDateTime insertedOnDate = LocalDateTime.now();

	@JsonIgnore
	private Long initialTime;

	private Long durationMillis;

	private String[] queues;

	private String method;
	private StackTrace stackTrace;
	private Object requestParams;
	private String status;

	@JsonIgnore
	private boolean printAllTrace;
	@JsonIgnore
	private String level;
	@JsonIgnore
	private boolean shouldPrint;


	public TraceRabbit(boolean printAllTrace) {

		// Each instance gets its own random UUID, unlike the HTTP trace, which receives its
		// request id from outside.
		setUuidRequest(UUID.randomUUID().toString());
		this.printAllTrace = printAllTrace;
		this.shouldPrint = true;

		setInitialTime(System.currentTimeMillis());

	}

	/**
	 * Each call overwrites the four fields. Duration is always measured from construction, so a
	 * second call on the same object reports the longer total. Exceptions are logged, not
	 * rethrown.
	 */
	public void write(String method, String[] queues, Object requestParams, String status) {

		try {

			setQueues(queues);
			setMethod(method);
			setRequestParams(requestParams);
			setStatus(status);

			setDurationMillis(System.currentTimeMillis() - getInitialTime());

			prepareLog();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// Runs whether or not logging failed.
			TraceContextHolder.getInstance().clearActual();
		}
	}

	private void prepareLog() throws IOException {

		// A service named "orders" gives "[ORDERS-RABBIT-TRACE]".
		String tagTrace = "[".concat(getServiceName().toUpperCase()).concat("-RABBIT-TRACE]");
		// Creates and configures a new mapper on every call, with the same settings as the HTTP
		// trace.
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		mapper.disable(SerializationFeature.WRAP_EXCEPTIONS);
		mapper.registerModule(new ParameterNamesModule()).registerModule(new Jdk8Module()).registerModule(new JavaTimeModule());

		try {

			String trace = mapper.writeValueAsString(this);

			// true logs the full JSON as the message text; false attaches this object as a "call"
			// marker.
			if (this.printAllTrace) {
				if (isInfo(this.status)) {
					log.info("{}", trace);
				} else if (isWarn(this.status)) {
					log.warn("{}", trace);
				} else {
					log.error("{}", trace);
				}

			} else {

				if (isInfo(status)) {
					// The message carries only the tag, since there is no URL. The details travel
					// in the marker.
					log.info(Markers.append("call", this)," " + tagTrace + " - ");
				} else if (isWarn(status)) {
					log.warn(Markers.append("call", this), " " + tagTrace + " - ");
				} else {
					log.error(Markers.append("call", this), " " + tagTrace + " - ");
				}	

			}

		} catch (Exception ex) {
			// A null status reaches this branch through the NullPointerException thrown by isInfo,
			// and the trace is logged at error.
			log.error(Markers.append("call", this), " " + tagTrace + " - exception " + ex.getMessage());
		}

	}

	/**
	 * Logs a map under a "trace" marker with a null message, choosing the level by the status
	 * string.
	 */
	private void printInLogger(Logger logger, Map<?, ?> map) throws JsonProcessingException {

		if (isInfo(status)) {
			logger.info(Markers.append("trace", map),null);
		} else if (isWarn(status)) {
			logger.warn(Markers.append("trace", map), null);
		} else {
			logger.error(Markers.append("trace", map), null);
		}
		
	}

	private static boolean isInfo(String status) {
		// Calls equals on the argument, so status must be non-null. For example, "info" in lower
		// case does not match and is logged at error.
		return status.equals(TraceRabbit.INFO);
	}

	private static boolean isWarn(String  status) {
		return status.equals(TraceRabbit.WARN);
	}

	public String getUuidRequest() {
		return uuidRequest;
	}


	public void setUuidRequest(String uuidRequest) {
		this.uuidRequest = uuidRequest;
	}


	public LocalDateTime getInsertedOnDate() {
		return insertedOnDate;
	}


	public void setInsertedOnDate(LocalDateTime insertedOnDate) {
		this.insertedOnDate = insertedOnDate;
	}

	public Long getInitialTime() {
		return initialTime;
	}

	public void setInitialTime(Long initialTime) {
		this.initialTime = initialTime;
	}

	public Long getDurationMillis() {
		return durationMillis;
	}

	public void setDurationMillis(Long durationMillis) {
		this.durationMillis = durationMillis;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public StackTrace getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(StackTrace stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String[] getQueues() {
		return queues;
	}

	public void setQueues(String[] queues) {
		this.queues = queues;
	}

	public boolean isPrintAllTrace() {
		return printAllTrace;
	}

	public void setPrintAllTrace(boolean printAllTrace) {
		this.printAllTrace = printAllTrace;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public boolean isShouldPrint() {
		return shouldPrint;
	}

	public void setShouldPrint(boolean shouldPrint) {
		this.shouldPrint = shouldPrint;
	}

	public Object getRequestParams() {
		return requestParams;
	}


	public void setRequestParams(Object requestParams) {
		this.requestParams = requestParams;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
}
