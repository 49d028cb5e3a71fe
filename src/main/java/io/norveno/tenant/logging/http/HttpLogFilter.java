/*
 * Servlet filter that opens one HttpLog per request and tags both the MDC and the current
 * OpenTelemetry span with the tenant id. It then runs the rest of the chain and, in a finally
 * block, writes the log if enabled and clears the log context and the MDC. HttpLogAspect later
 * sets the endpoint on this same HttpLog through LogContextHolder.
 */
package io.norveno.tenant.logging.http;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.norveno.tenant.TenantContext;
import io.norveno.tenant.logging.LogContextHolder;
import io.norveno.tenant.logging.LogUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Order(1)
public class HttpLogFilter extends OncePerRequestFilter {

  private static final Logger log = LoggerFactory.getLogger(HttpLogFilter.class);
  /**
   * Comes from espheroLoggingContext.enabled and is false when that property is absent. It only
   * gates writing the HttpLog, not creating it.
   */
  private boolean espheroLoggingContext;

  @Override
  protected void doFilterInternal(
      final HttpServletRequest request,
      final HttpServletResponse response,
      final FilterChain filterChain
  ) throws ServletException, IOException {

    if (shouldDisableHttpLog(request)) {
      filterChain.doFilter(request, response);
      return;
    }

    Span currentSpan = Span.current();
    SpanContext spanContext = currentSpan.getSpanContext();
    String traceId = spanContext.getTraceId();

    final HttpLog httpLog = (HttpLog) LogContextHolder.getInstance().initHttp(request, traceId);
    MDC.put("tenantId", TenantContext.getTenantId());
    currentSpan.setAttribute("tenantId", TenantContext.getTenantId());

    try {
      filterChain.doFilter(request, response);
    } catch (Exception e) {
      // Stored as class name, a dot, the message, a colon and the stack text, e.g.
      // "java.lang.IllegalStateException.boom:..."; only Exception is caught, so Errors skip this
      // record.
      httpLog.setStackTrace(String.format("%s.%s:%s", e.getClass().getName(), e.getMessage(), LogUtils.getStackTrace(e)));
      logger.error("Error during request", e);
      throw e;
    } finally {
      // This cleanup runs on success and failure alike. The MDC is thread-bound, so clearing it
      // keeps this tenantId off later work done on the same pooled thread.
      if (espheroLoggingContext) {
        httpLog.writeHttp(response);
      }
      // limpamos o contexto do log atual
      LogContextHolder.getInstance().clearActual();

      // limpar o LogContextHolder
      LogContextHolder.getInstance().unset();

      // limpar o MDC
      MDC.clear();
    }
  }

  public boolean shouldDisableHttpLog(HttpServletRequest request) {
    // fazemos log em todas as requisicoes, exceto chamadas do actuator, do swagger e da raiz
    String uri = request.getRequestURI();
    // matches("/") must match the whole URI, so only the bare root is skipped. The contains checks
    // exclude any path holding those words, e.g. /api/swagger-config.
    return uri.contains("actuator") || uri.contains("swagger") || uri.matches("/");
  }

  public HttpLogFilter(@Value("${espheroLoggingContext.enabled:false}") boolean espheroLoggingContext) {
    this.espheroLoggingContext = espheroLoggingContext;
  }

}
