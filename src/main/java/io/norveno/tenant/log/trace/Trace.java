/*
 * Records one HTTP request for the log and writes it out when the response is ready. The
 * constructor captures the start time, verb, URL, the user when an authorization header is
 * present, and every x-forwarded-for value. write(response) then adds the status and elapsed time
 * and passes control to prepareLog, which serializes the object with Jackson and logs it at a
 * level taken from the status class. The @JsonIgnore fields stay out of that JSON, and write
 * always ends by calling clearActual on the TraceContextHolder instance.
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
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import io.norveno.tenant.util.StringUtil;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.logstash.logback.marker.Markers;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

public class Trace {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Defaults to an empty string so prepareLog can upper-case it even when no name was set, which
	 * gives the tag "[-TRACE]".
	 */
	@JsonIgnore
	private String serviceName = "";
	private String tenantId;
	private String uuidRequest;

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private LocalDateTime insertedOnDate = LocalDateTime.now();
	private String user;
	private List<String> userRoles;

	/**
	 * Excluded from the JSON; only the derived durationMillis is emitted.
	 */
	@JsonIgnore
	private Long initialTime;
	private Long durationMillis;
	private String verb;
	private String url;
	private String pattern;
	private String method;
	/**
	 * A primitive that stays 0 until write copies in the response status.
	 */
	private int resultStatus;

	private String receivedFromAddress;

	private StackTrace stackTrace;
	private Object requestParams;
	private Object response;

	@JsonIgnore
	private boolean printAllTrace;
	@JsonIgnore
	private String level;
	@JsonIgnore
	private boolean shouldPrint;


	/**
	 * Reads the clock here, so durationMillis covers everything from construction to write.
	 */
	public Trace(boolean printAllTrace, HttpServletRequest request) {

		this.printAllTrace = printAllTrace;
		this.shouldPrint = true;

		setInitialTime(System.currentTimeMillis());
		setVerb(request.getMethod());
		setUrl(getCurrentUrl(request));

		// The cast requires the security context to hold an authentication whose principal is a
		// User whenever the header is not blank.
		if (!StringUtil.isNullOrBlank(request.getHeader("authorization"))) {
			setUser(((User)SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername());
		}

		// getHeaders may return null under the servlet API, hence the null check. An empty
		// enumeration still joins to "", not null. Repeated headers "a" and "b, c" join to "a,b,
		// c", because only the outer join adds commas.
		Enumeration<String> headers = request.getHeaders("x-forwarded-for");
		if (ObjectUtils.allNotNull(headers)) {
			List<String> listaIPs = Lists.newArrayList();
			while (headers.hasMoreElements()) {
				String ip = headers.nextElement();
				listaIPs.add(ip);
			}
			setReceivedFromAddress(Joiner.on(",").join(listaIPs.toArray()));
		}

	}


	/**
	 * Elapsed time is now minus initialTime. For example, a start at 1000 ms and an end at 1250 ms
	 * give 250. Any exception is logged, not rethrown.
	 */
	public void write(HttpServletResponse response) {

		try {

			setResultStatus(response.getStatus());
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

		// A service named "billing" gives "[BILLING-TRACE]".
		String tagTrace = "[".concat(getServiceName().toUpperCase()).concat("-TRACE]");
		// Creates and configures a new mapper on every call.
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		// Together with JavaTimeModule, this writes insertedOnDate as an ISO string instead of a
		// numeric form.
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		mapper.disable(SerializationFeature.WRAP_EXCEPTIONS);
		mapper.registerModule(new ParameterNamesModule()).registerModule(new Jdk8Module()).registerModule(new JavaTimeModule());

		try {

			String trace = mapper.writeValueAsString(this);

			if (printAllTrace) {

				// 1xx and 2xx log at info, 3xx and 4xx at warn, and anything else at error. For
				// example, 404 gives warn and 503 gives error.
				if (isInfo(this.resultStatus)) {
					log.info("{}", trace);
				} else if (isWarn(this.resultStatus)) {
					log.warn("{}", trace);
				} else {
					log.error("{}", trace);
				}

			} else {

				// A null URL prints as an empty suffix.
				String url = Objects.nonNull(this.url) ?  this.url : "";

				if (isInfo(this.resultStatus)) {
					log.info(Markers.append("call", this)," " + tagTrace + " - " + url);
				} else if (isWarn(this.resultStatus)) {
					log.warn(Markers.append("call", this), " " + tagTrace + " - " + url);
				} else {
					log.error(Markers.append("call", this), " " + tagTrace + " - " + url);
				}	

			}

		} catch (Exception ex) {
			// Also catches the IllegalArgumentException that HttpStatus.valueOf throws for a code
			// with no matching constant. In that case the trace is still logged at error.
			log.error(Markers.append("call", this), " " + tagTrace + " - " + this.url + " - exception " + ex.getMessage());
		}

	}

	/**
	 * Logs a map under a "trace" marker with a null message, using the same status-to-level rules
	 * as prepareLog.
	 */
	private void printInLogger(Logger logger, Map<?, ?> map) throws JsonProcessingException {

		if (isInfo(resultStatus)) {
			logger.info(Markers.append("trace", map),null);
		} else if (isWarn(resultStatus)) {
			logger.warn(Markers.append("trace", map), null);
		} else {
			logger.error(Markers.append("trace", map), null);
		}
		
	}

	private static boolean isInfo(Integer statusCode) {
		// The int status is autoboxed on the way in. valueOf is called twice with the same code.
		return HttpStatus.valueOf(statusCode).is1xxInformational() || HttpStatus.valueOf(statusCode).is2xxSuccessful();
	}

	private static boolean isWarn(Integer statusCode) {
		return HttpStatus.valueOf(statusCode).is3xxRedirection() || HttpStatus.valueOf(statusCode).is4xxClientError();
	}

	/**
	 * Rebuilds the request URL through java.net.URL. A malformed value is logged and gives null,
	 * as does a blank one.
	 */
	public String getCurrentUrl(HttpServletRequest request)   {

		try {

			URL url = new URL(request.getRequestURL().toString());
			if (StringUtil.isNullOrBlank(url.toString())) { 
				return null;
			}
			
			return url.toString();
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return null;
	}


	public List<String> getUserRoles() {
		return userRoles;
	}

	public void setUserRoles(List<String> userRoles) {
		this.userRoles = userRoles;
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

	public String getVerb() {
		return verb;
	}

	public void setVerb(String verb) {
		this.verb = verb;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(int resultStatus) {
		this.resultStatus = resultStatus;
	}

	public String getReceivedFromAddress() {
		return receivedFromAddress;
	}

	public void setReceivedFromAddress(String receivedFromAddress) {
		this.receivedFromAddress = receivedFromAddress;
	}

	public StackTrace getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(StackTrace stackTrace) {
		this.stackTrace = stackTrace;
	}

	public Object getRequestParams() {
		return requestParams;
	}

	public void setRequestParams(Object requestParams) {
		this.requestParams = requestParams;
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

	public String getUser() {
		return user;
	}


	public void setUser(String user) {
		this.user = user;
	}


	public Object getResponse() {
		return response;
	}


	public void setResponse(Object response) {
		this.response = response;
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
}
