/*
 * Around advice that makes jobs and RabbitMQ listeners run with a tenant set in TenantContext, and
 * clears it afterwards. For @RunJobOnAllTenants methods it loads the active tenants of the
 * configured application and invokes the method once per tenant. It skips a tenant when
 * ParameterCacheableService reports the job already running there, and marks start and stop around
 * each run. Each run puts the tenant in TenantContext, the MDC and the current span, and may write
 * a schedule log. For @RabbitListener methods it takes the tenant from the call arguments before
 * proceeding.
 */
package io.norveno.tenant.aspect;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.norveno.tenant.TenantContext;
import io.norveno.tenant.enumeration.RunJobOnAllTenants;
import io.norveno.tenant.logging.LogContextHolder;
import io.norveno.tenant.logging.LogUtils;
import io.norveno.tenant.logging.schedule.ScheduleLog;
import io.norveno.tenant.model.Application;
import io.norveno.tenant.model.Tenant;
import io.norveno.tenant.persistence.ApplicationRepository;
import io.norveno.tenant.service.ParameterCacheableService;
import io.norveno.tenant.util.LogBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class TenantAspect implements Ordered {

	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	private final ParameterCacheableService parameterCacheableService;
	private final ApplicationRepository applicationRepository;
	private final String applicationName;

	/**
	 * Used as the parameter name listeners are matched on, as the MDC key and as the span
	 * attribute name.
	 */
	private final String TENANT_ARG_NAME = "tenantId";

	/**
	 * Set from espheroLoggingContext.enabled, which defaults to false; when false, schedule logs
	 * are still collected but never written.
	 */
	private boolean espheroLoggingContext;

	/**
	 * Responsavel pelo controle de execucao dos JOBS com multiplos tenants
	 */
	@Around("@annotation(io.norveno.tenant.enumeration.RunJobOnAllTenants)")
	public Object runJobOnAllTenants(ProceedingJoinPoint joinPoint) throws Throwable {
		Object proceed = null;
		MethodSignature method = (MethodSignature) joinPoint.getSignature();
		RunJobOnAllTenants runJobOnAllTenants = method.getMethod().getAnnotation(RunJobOnAllTenants.class);

		String nameClass = method.getMethod().getDeclaringClass().getSimpleName();
		String nameMethod = method.getMethod().getName().replace(method.getMethod().getDeclaringClass().getName().concat("."), "");
		// Key for the worker flags and the schedule log: class ReportJob with method sync gives
		// "ReportJob-sync". The annotation's jobName appears only in log text.
		String jobName = nameClass.concat("-").concat(nameMethod);

		// Throws before any tenant runs when the application name is not found, and drops inactive
		// tenants.
		Collection<Tenant> tenants = applicationRepository.findApplicationByName(applicationName).orElseThrow(() -> new RuntimeException("Application not found")).getTenants()
				.stream().filter(Tenant::getActive).collect(Collectors.toList());

		for (Tenant t : tenants) {
			// Skips a tenant already running this job, so overlapping triggers don't run it twice
			// for the same tenant.
			if (parameterCacheableService.workerRunning(t.getTenantId(), jobName)) {
				continue;
			}

			parameterCacheableService.startWorker(t.getTenantId(), jobName);

			TenantContext.setTenantId(t.getTenantId());

			log.debug(LogBuilder.of().header("========== Execucao de JOB para Todos os Tenants ==========").row("Job name:", runJobOnAllTenants.jobName())
					.row("Tenant: ", t.getTenantId()).build());

			// Initialize the logger context
			Span currentSpan = Span.current();
			SpanContext spanContext = currentSpan.getSpanContext();
			String traceId = spanContext.getTraceId();
			// The trace id of the current span ties the schedule log to the trace.
			ScheduleLog scheduleLog = (ScheduleLog) LogContextHolder.getInstance().initSchedule(traceId, jobName);
			try {
				MDC.put(TENANT_ARG_NAME, TenantContext.getTenantId());

				currentSpan.setAttribute(TENANT_ARG_NAME, TenantContext.getTenantId());

				// The same join point proceeds once per tenant, and each call sees the tenant just
				// set in TenantContext.
				proceed = joinPoint.proceed();

			} catch (Throwable ex) {
				// add the exception stacktrace to the schedule log
				scheduleLog.setStackTrace(String.format("%s.%s:%s", ex.getClass().getName(), ex.getMessage(), LogUtils.getStackTrace(ex)));

				log.error(LogBuilder.of().header("========== Erro na Execucao de JOB para Todos os Tenants ==========").row("Job name:", runJobOnAllTenants.jobName())
						.row("Tenant: ", t.getTenantId()).row("Error Message: ", ex.getMessage()).build());
			} finally {

				// write the message/stackTrace if there is some information stored
				if (espheroLoggingContext && (!scheduleLog.getLogs().isEmpty() || scheduleLog.getStackTrace() != null)) {
					scheduleLog.write();
				}

				// Clearing here keeps one tenant's context and MDC from leaking into the next
				// iteration or into the calling thread.
				TenantContext.clear();
				MDC.clear();
			}

			// Also reached after a failure, because the catch swallows it, so the flag is released
			// for the next trigger.
			parameterCacheableService.stopWorker(t.getTenantId(), jobName);
		}

		// Returns the result of the last run that completed, or null when no run completed.
		return proceed;
	}

	@Around("@annotation(org.springframework.amqp.rabbit.annotation.RabbitListener)")
	public Object interceptListener(ProceedingJoinPoint joinPoint) throws Throwable {

		Object result = null;

		try {
			MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
			Object[] parameters = joinPoint.getArgs();
			// A parameter named tenantId, compared without case, must exist; the text of the first
			// argument then becomes the tenant.
			if (Objects.nonNull(parameters) && parameters.length > 0 && Arrays.stream(methodSignature.getParameterNames()).anyMatch(p -> p.equalsIgnoreCase(this.TENANT_ARG_NAME))) {
				TenantContext.setTenantId(parameters[0].toString());
			}

			result = joinPoint.proceed();

		} catch (Exception e) {
			log.error("Error inside rabbitMQ listener", e);
			// Rethrown after logging so the caller still sees the failure; an Error skips this
			// log, and the finally clears the tenant either way.
			throw e;
		} finally {
			TenantContext.clear();
		}

		return result;
	}

	@Override
	public int getOrder() {
		// Spring applies advice with lower order values first, so this aspect wraps inside aspects
		// with smaller values.
		return 4;
	}

	/**
	 * multitenancy.application.name has no default, so the context fails to start when that
	 * property is missing.
	 */
	public TenantAspect(ParameterCacheableService parameterCacheableService, ApplicationRepository applicationRepository, @Value("${multitenancy.application.name}") String applicationName,
			@Value("${espheroLoggingContext.enabled:false}") boolean espheroLoggingContext) {
		super();
		this.parameterCacheableService = parameterCacheableService;
		this.applicationRepository = applicationRepository;
		this.applicationName = applicationName;
		this.espheroLoggingContext = espheroLoggingContext;
	}
}
