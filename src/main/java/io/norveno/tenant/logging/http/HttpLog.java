/*
 * Log record for one HTTP request, serialized as a single JSON line at INFO level. The request
 * constructor stamps the start time and copies request facts, the tenant id and, when
 * authenticated, the user name; writeHttp() later adds the response status, content type and
 * elapsed time and calls write(). The builder path, through builder() and HttpLogBuilderImpl,
 * copies shared fields in GeneralLog's constructor and the HTTP fields here, without touching any
 * request.
 */
package io.norveno.tenant.logging.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.norveno.tenant.TenantContext;
import io.norveno.tenant.logging.GeneralLog;
import io.norveno.tenant.util.StringUtil;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class HttpLog extends GeneralLog {

    private final static Logger log = LoggerFactory.getLogger(HttpLog.class);

    private int httpStatus;
    private String verb;
    private String path;
    /**
     * Not filled by the request constructor; stays null unless set through its setter or the
     * builder.
     */
    private String endpoint;
    private String serverName;
    private String reqContentType;
    private int reqContentLength;
    private String respContentType;
    private String queryString;
    private String host;
    private String protocol;
    private String tenantId;
    private String user;

    public HttpLog(HttpServletRequest request, String traceId) {
        setInitialTime(System.currentTimeMillis());
        setVerb(request.getMethod());
        setTraceId(traceId);
        // Servlet path only: no context path and no query string, which goes to queryString.
        setPath(request.getServletPath());
        setServerName(request.getServerName());
        // The Servlet API gives -1 when the length is unknown, so -1 here means no declared
        // length, while 0 means a declared empty body.
        setReqContentLength(request.getContentLength());
        setReqContentType(request.getContentType());
        setQueryString(request.getQueryString());
        // Host of the client or last proxy that sent the request, not this server.
        setHost(request.getRemoteHost());
        setProtocol(request.getProtocol());
        setTenantId(TenantContext.getTenantId());
        // The user is recorded only when an authorization header is present and non-blank and the
        // authentication has a principal; otherwise it stays null.
        if (!StringUtil.isNullOrBlank(request.getHeader("authorization")) && Objects.nonNull(SecurityContextHolder.getContext().getAuthentication().getPrincipal())) {
            try {
                setUser(((User) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername());
            } catch (Exception e) {
                setUser("none");
            }
        }
    }

    @Override
    public void write() throws JsonProcessingException {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(new JavaTimeModule());
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // java.time values would be written as ISO text rather than numeric timestamps;
            // initialTime and durationMillis are Long and stay numbers.
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            String jsonLog = mapper.writeValueAsString(this);
            log.info("{}", jsonLog);
        } catch (Exception e) {
            log.error("Error during write log", e);
        }
    }

    public void writeHttp(HttpServletResponse response) throws JsonProcessingException {
        setHttpStatus(response.getStatus());
        // Needs initialTime set: a log from the request constructor has it, while a builder-made
        // one without it fails on unboxing. Example: start 1000 and now 1250 give 250 ms.
        setDurationMillis(System.currentTimeMillis() - this.getInitialTime());
        setRespContentType(response.getContentType());
        this.write();
    }

    /**
     * Called by HttpLogBuilderImpl.build(); int fields the builder never set stay 0.
     */
    protected HttpLog(HttpLogBuilder<?, ?> b) {
        super(b);
        this.httpStatus = b.httpStatus;
        this.verb = b.verb;
        this.path = b.path;
        this.endpoint = b.endpoint;
        this.serverName = b.serverName;
        this.reqContentType = b.reqContentType;
        this.reqContentLength = b.reqContentLength;
        this.respContentType = b.respContentType;
        this.queryString = b.queryString;
        this.host = b.host;
        this.protocol = b.protocol;
        this.tenantId = b.tenantId;
        this.user = b.user;
    }

    /**
     * Returns the concrete builder, typed as the open generic builder so chained calls keep
     * working.
     */
    public static HttpLog.HttpLogBuilder<?, ?> builder() {
        return new HttpLog.HttpLogBuilderImpl();
    }

    /**
     * Adds the HTTP fields on top of the shared builder; setters return self(), which
     * HttpLogBuilderImpl fixes to itself.
     */
    public static abstract class HttpLogBuilder<C extends HttpLog, B extends HttpLog.HttpLogBuilder<C, B>> extends GeneralLog.GeneralLogBuilder<C, B> {
        private int httpStatus;
        private String verb;
        private String path;
        private String endpoint;
        private String serverName;
        private String reqContentType;
        private int reqContentLength;
        private String respContentType;
        private String queryString;
        private String host;
        private String protocol;
        private String tenantId;
        private String user;

        public B httpStatus(int httpStatus) {
            this.httpStatus = httpStatus;
            return this.self();
        }

        public B verb(String verb) {
            this.verb = verb;
            return this.self();
        }

        public B path(String path) {
            this.path = path;
            return this.self();
        }

        public B endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this.self();
        }

        public B serverName(String serverName) {
            this.serverName = serverName;
            return this.self();
        }

        public B reqContentType(String reqContentType) {
            this.reqContentType = reqContentType;
            return this.self();
        }

        public B reqContentLength(int reqContentLength) {
            this.reqContentLength = reqContentLength;
            return this.self();
        }

        public B respContentType(String respContentType) {
            this.respContentType = respContentType;
            return this.self();
        }

        public B queryString(String queryString) {
            this.queryString = queryString;
            return this.self();
        }

        public B host(String host) {
            this.host = host;
            return this.self();
        }

        public B protocol(String protocol) {
            this.protocol = protocol;
            return this.self();
        }

        public B tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this.self();
        }

        public B user(String user) {
            this.user = user;
            return this.self();
        }

        public String toString() {
            return "HttpLog.HttpLogBuilder(super=" + super.toString() + ", httpStatus=" + this.httpStatus + ", verb=" + this.verb + ", path=" + this.path + ", endpoint=" + this.endpoint + ", serverName=" + this.serverName + ", reqContentType=" + this.reqContentType + ", reqContentLength=" + this.reqContentLength + ", respContentType=" + this.respContentType + ", queryString=" + this.queryString + ", host=" + this.host + ", protocol=" + this.protocol + ", tenantId=" + this.tenantId + ", user=" + this.user + ")";
        }
    }

    private static final class HttpLogBuilderImpl extends HttpLog.HttpLogBuilder<HttpLog, HttpLog.HttpLogBuilderImpl> {
        private HttpLogBuilderImpl() {
        }

        protected HttpLog.HttpLogBuilderImpl self() {
            return this;
        }

        public HttpLog build() {
            return new HttpLog(this);
        }
    }
}
