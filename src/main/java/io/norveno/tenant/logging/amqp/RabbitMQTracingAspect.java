/*
 * Wraps every method annotated with @RabbitListener: it tags the current OpenTelemetry span and
 * the MDC with the tenant id, opens an AMQP log context for the thread under the span's trace id,
 * and records the consumer queue of the first Message argument. The listener then runs; a failure
 * is logged and rethrown, and in all cases the record is written when the flag is on and the MDC
 * is cleared.
 */
package io.norveno.tenant.logging.amqp;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.norveno.tenant.TenantContext;
import io.norveno.tenant.logging.LogContextHolder;

import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.amqp.core.Message;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;

@Aspect
@Order(5)
public class RabbitMQTracingAspect {


    private static final Logger log = LoggerFactory.getLogger(RabbitMQTracingAspect.class);

    /**
     * No default here, so the property must resolve when this bean is created.
     */
    @Value("${espheroLoggingContext.enabled}")
    private boolean espheroLoggingContext;

    @Around("@annotation(org.springframework.amqp.rabbit.annotation.RabbitListener)")
    public Object aroundConsumerPointcut(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        Span currentSpan = Span.current();
        SpanContext spanContext = currentSpan.getSpanContext();
        String traceId = spanContext.getTraceId();

        Object proceed = null;
        MDC.put("tenantId", TenantContext.getTenantId());
        currentSpan.setAttribute("tenantId", TenantContext.getTenantId());
        Object[] args = proceedingJoinPoint.getArgs();
        AmqpListenerLog amqpListenerLog = (AmqpListenerLog) LogContextHolder.getInstance().initAmqpListener(traceId);
        // Only the first Message argument counts; with none, the queue name stays unset and the
        // span gets no queueName attribute.
        Arrays.stream(args).filter(arg -> arg instanceof Message).findFirst().ifPresent(message -> {
            String queueName = ((Message) message).getMessageProperties().getConsumerQueue();
            amqpListenerLog.setQueueName(queueName);
            currentSpan.setAttribute("queueName", queueName);
        });
        try {
            proceed = proceedingJoinPoint.proceed();
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            if (espheroLoggingContext) {
                amqpListenerLog.write();
            }
            // Clears every MDC key on the thread, not only tenantId.
            MDC.clear();
        }
        return proceed;
    }
}
