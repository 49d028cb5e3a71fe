/*
 * Around advice for RabbitListener methods that sets the tenant context, traces each message and
 * clears the tenant afterwards. When the method has a parameter named tenantId, the first argument
 * becomes the tenant and the receipt is logged. A new TraceRabbit is filled, the listener runs,
 * and the trace is written at INFO on success or ERROR with the stack trace on failure.
 */
package io.norveno.tenant.aspect;

import io.norveno.tenant.TenantContext;
import io.norveno.tenant.configuration.TenantApplicationConfiguration;
import io.norveno.tenant.log.trace.StackTrace;
import io.norveno.tenant.log.trace.TraceRabbit;
import io.norveno.tenant.log.trace.TraceUtils;
import io.norveno.tenant.util.LogBuilder;

import java.util.Arrays;
import java.util.Objects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class RabbitAspect implements Ordered {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private String applicationName;

	public RabbitAspect(TenantApplicationConfiguration tenantApplicationConfiguration) {
		applicationName = tenantApplicationConfiguration.getApplicationName();
	}

	@Around("@annotation(org.springframework.amqp.rabbit.annotation.RabbitListener)")
	public Object interceptListener(ProceedingJoinPoint joinPoint) throws Throwable {
		Object result = null;

		var methodSignature = (MethodSignature) joinPoint.getSignature();
		var rabbitListener = methodSignature.getMethod().getAnnotation(RabbitListener.class);
		var parameters = joinPoint.getArgs();

		// The name check looks at any parameter, ignoring case, but the value always comes from
		// parameters[0], so tenantId must be the first parameter; the check needs parameter names
		// to be available at runtime.
		if (Arrays.stream(methodSignature.getParameterNames()).anyMatch(p -> p.equalsIgnoreCase("tenantId")) && Objects.nonNull(parameters) && parameters.length > 0) {
			TenantContext.setTenantId(parameters[0].toString());
			log.info(LogBuilder.of()
					.header("========== Mensagem recebida via Rabbit Listener ==========")
					.row("Tenant Context: ", TenantContext.getTenantId())
					.row("Method: ", methodSignature.getMethod().getName())
					.row("Queues: ", Arrays.stream(rabbitListener.queues()).reduce("", (String accumulator, String current) -> accumulator += current)).build());
		}

		// Each message gets its own trace object instead of the shared holder trace used by
		// LogAspect.
		TraceRabbit trace = new TraceRabbit(true);
		trace.setMethod(methodSignature.getMethod().getName());
		trace.setRequestParams(parameters);
		trace.setTenantId(TenantContext.getTenantId());
		trace.setServiceName(applicationName);

		try {
			result = joinPoint.proceed();
			trace.write(methodSignature.getMethod().getName(), rabbitListener.queues(), parameters, TraceRabbit.INFO);
		} catch (Throwable err) {
			var e = new StackTrace(err.getClass().getName(), err.getMessage(), TraceUtils.getStackTrace(err));
			// The stack trace is attached before writing, so the ERROR record carries it; the
			// original throwable is then rethrown.
			trace.setStackTrace(e);
			trace.write(methodSignature.getMethod().getName(), rabbitListener.queues(), parameters, TraceRabbit.ERROR);
			throw err;
		} finally {
			// Runs on success and failure, and whether or not this call set the tenant, so no
			// tenant is left on the thread for the next message.
			TenantContext.clear();
		}

		return result;
	}

	@Override
	public int getOrder() {
		return 3;
	}
}
