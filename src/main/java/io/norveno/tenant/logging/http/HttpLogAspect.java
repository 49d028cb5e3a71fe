/*
 * Wraps every method of the matched controller classes. It logs entry with tenant and arguments at
 * debug, stores the matched URL pattern as the endpoint on the request's HttpLog, runs the method
 * and logs its result. Its order value of 2 is lower than RedisLogAspect's 5, so when both apply
 * to a call this advice runs outside.
 */
package io.norveno.tenant.logging.http;

import io.norveno.tenant.TenantContext;
import io.norveno.tenant.configuration.TenantApplicationConfiguration;
import io.norveno.tenant.logging.LogContextHolder;
import io.norveno.tenant.util.LogBuilder;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.HandlerMapping;

@Aspect
@Component
public class HttpLogAspect implements Ordered {

  protected final Logger log = LoggerFactory.getLogger(getClass());
  private String applicationName;
  public HttpLogAspect(TenantApplicationConfiguration tenantApplicationConfiguration) {
    applicationName = tenantApplicationConfiguration.getApplicationName();
  }

  // matches every class inside a "controller" package below io.norveno
  @Pointcut("within(io.norveno.*.*.controller..*) || within(io.norveno.*.*.*.controller..*) || within(io.norveno.*.*.*.*.controller..*) || within(io.norveno.*.*.*.*.*.controller..*)")
  public void restResources() {
  }

  /**
   * Only IllegalArgumentException is logged here, and then rethrown. Any other exception passes
   * through with no error line and no exit log.
   */
  @Around("restResources()")
  public Object logAround(ProceedingJoinPoint joinPoint) throws Throwable {

    log.debug(LogBuilder.of()
            .header("Enter: " + joinPoint.getSignature().getName())
            .row("Tenant: ", TenantContext.getTenantId())
            .row("Args: ", Arrays.toString(joinPoint.getArgs()))
            .build());

    try {

      // currentRequestAttributes throws IllegalStateException when no request is bound to the
      // thread, so this advice relies on running inside an HTTP request.
      ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();

      HttpServletRequest request = servletRequestAttributes.getRequest();
      // Spring stores the mapping pattern, not the concrete path: a call to /users/42 handled by a
      // mapping of /users/{id} records "/users/{id}".
      String endpoint = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);

      // The cast needs the holder's current log to be an HttpLog, such as the one HttpLogFilter
      // creates through initHttp. The endpoint is set before proceed, so it is present even when
      // the method throws.
      HttpLog httpLog = (HttpLog) LogContextHolder.getInstance().getActualLog();

      httpLog.setEndpoint(endpoint);

      Object result = joinPoint.proceed();

      log.debug(LogBuilder.of()
          .header("Method: " + joinPoint.getSignature().getName())
          .row("Tenant: ", TenantContext.getTenantId())
          .row("Response: ", result)
          .build());

      return result;

    } catch (IllegalArgumentException e) {
      log.error("Illegal argument: {} in {}.{}()", Arrays.toString(joinPoint.getArgs()),
          joinPoint.getSignature().getDeclaringTypeName(),
          joinPoint.getSignature().getName());

      throw e;
    }
  }

  @Override
  public int getOrder() {
    return 2;
  }
}
