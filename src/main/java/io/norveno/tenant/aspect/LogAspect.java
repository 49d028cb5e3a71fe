/*
 * Around advice records request details on the current trace for controller methods, and logs the
 * cache name and key for methods annotated with Cacheable or CacheEvict. logMethod builds a URL
 * pattern from the class-level RequestMapping and the first HTTP mapping annotation on the method.
 * It swaps uploaded files for small DTOs and stamps method, pattern, arguments, tenant and service
 * name onto the trace from TraceContextHolder before running the target. interceptRedisListener
 * runs the target first and only then works out the cache key for a debug log line. Both advices
 * return the target's result unchanged and rethrow its failures.
 */
package io.norveno.tenant.aspect;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.norveno.tenant.TenantContext;
import io.norveno.tenant.configuration.TenantApplicationConfiguration;
import io.norveno.tenant.log.trace.StackTrace;
import io.norveno.tenant.log.trace.TraceContextHolder;
import io.norveno.tenant.log.trace.TraceUtils;
import io.norveno.tenant.presentation.dto.MultipartFileDto;
import io.norveno.tenant.util.LogBuilder;
import io.norveno.tenant.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartFile;

@Aspect
@Component
public class LogAspect implements Ordered {

	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());

	private String applicationName;

	public LogAspect(TenantApplicationConfiguration tenantApplicationConfiguration) {
		// Read once at construction and written to every trace as the service name.
		applicationName = tenantApplicationConfiguration.getApplicationName();
	}

	/**
	 * Matches every type in a package named controller, or below one, that sits three to six
	 * levels under io.norveno.
	 */
	@Pointcut("within(io.norveno.*.*.controller..*) || "
			+ "within(io.norveno.*.*.*.controller..*) || "
			+ "within(io.norveno.*.*.*.*.controller..*) || "
			+ "within(io.norveno.*.*.*.*.*.controller..*)")
	public void loginRestResources() {
	}

	/**
	 * Trace fields are filled before proceed, so they are already present when the target throws.
	 */
	@Around("loginRestResources()")
	public Object logMethod(ProceedingJoinPoint joinPoint) throws Throwable {
		var signature = (MethodSignature) joinPoint.getSignature();
		Object result = null;

		LogBuilder.of()
				.header("========== Tenant Error trying to Log request ==========")
				.row("Tenant Context: ", TenantContext.getTenantId())
				.row("Method: ", signature.getMethod().getName());

		String path = "";

		// Only the class-level RequestMapping is read, and only its first value is used: value
		// {"/a","/b"} gives path "/a"; an absent annotation or empty value leaves path "".
		var annotationRequestMapping = ((RequestMapping)joinPoint.getTarget().getClass().getAnnotation(RequestMapping.class));

		if (Objects.nonNull(annotationRequestMapping) && annotationRequestMapping.value().length > 0) {
			path += annotationRequestMapping.value()[0];
		}

		var methodsAnnotations = Arrays.stream(signature.getMethod().getAnnotations()).iterator();

		String pathSec = "";

		// The first mapping annotation found on the method gives the path suffix
		while (methodsAnnotations.hasNext()) {
			var annotation = methodsAnnotations.next();

			if (annotation instanceof GetMapping) {
				GetMapping getMapping = (GetMapping) annotation;
				// Several values are joined with commas, so @GetMapping({"/x","/y"}) gives
				// "/x,/y"; the following Stream.of over that single string returns it unchanged.
				String value = String.join(",", getMapping.value());
				pathSec = Stream.of(value).collect(Collectors.joining(","));
				break;
			}
			if (annotation instanceof PostMapping) {
				PostMapping postMapping = (PostMapping) annotation;
				String value = String.join(",", postMapping.value());
				pathSec = Stream.of(value).collect(Collectors.joining(","));
				break;
			}
			if (annotation instanceof PutMapping) {
				PutMapping putMapping = (PutMapping) annotation;
				String value = String.join(",", putMapping.value());
				pathSec = Stream.of(value).collect(Collectors.joining(","));
				break;
			}
			if (annotation instanceof PatchMapping) {
				PatchMapping patchMapping = (PatchMapping) annotation;
				String value = String.join(",", patchMapping.value());
				pathSec = Stream.of(value).collect(Collectors.joining(","));
				break;
			}
			if (annotation instanceof DeleteMapping) {
				DeleteMapping deleteMapping = (DeleteMapping) annotation;
				String value = String.join(",", deleteMapping.value());
				pathSec = Stream.of(value).collect(Collectors.joining(","));
				break;
			}

		}

		// Tratamento para imprimir detalhes de MultipartFile (para upload de imagens/arquivos
		List<Object> listArgs = new ArrayList<>();
		// Arguments are copied into a new list in order; a MultipartFile becomes a DTO with only
		// its form field name and original filename, so file contents never reach the trace, and
		// nulls are kept as nulls.
		if (Objects.nonNull(joinPoint.getArgs()) && joinPoint.getArgs().length > 0) {
			Arrays.asList(joinPoint.getArgs()).stream().forEach(objRequest -> {
				if (objRequest instanceof MultipartFile) {
					listArgs.add(new MultipartFileDto(((MultipartFile) objRequest).getName(), ((MultipartFile) objRequest).getOriginalFilename()));
				} else {
					listArgs.add(objRequest);
				}
			});
		}

		// The shared trace object is changed in place; this advice neither creates nor clears it.
		var trace = TraceContextHolder.getInstance().getActualTrace();
		trace.setMethod(signature.toShortString());
		// No separator is inserted: "/tenants" plus "/{id}" gives "/tenants/{id}", and with no
		// mapping annotations the pattern is "".
		trace.setPattern(path + pathSec);
		trace.setRequestParams(listArgs);
		trace.setTenantId(TenantContext.getTenantId());
		trace.setServiceName(applicationName);

		try {
			result = joinPoint.proceed();
			return result;
		} catch (Throwable err) {
			// Throwable is caught, so Errors are recorded too; the same object is rethrown, so
			// callers see the target's own failure.
			var e = new StackTrace(err.getClass().getName(), err.getMessage(), TraceUtils.getStackTrace(err));
			trace.setStackTrace(e);
			throw err;
		}
	}

	/**
	 * Matches only methods that carry Cacheable or CacheEvict directly.
	 */
	@Around("@annotation(org.springframework.cache.annotation.Cacheable) || @annotation(org.springframework.cache.annotation.CacheEvict)")
	public Object interceptRedisListener(ProceedingJoinPoint joinPoint) throws Throwable {

		var methodSignature = (MethodSignature) joinPoint.getSignature();
		Object proceed = null;

		new ObjectMapper()
				.registerModule(new ParameterNamesModule())
				.registerModule(new Jdk8Module())
				.registerModule(new JavaTimeModule());

		var logBuilder = LogBuilder.of()
				.header("========== Redis Listener ==========")
				.row("Tenant Context: ", TenantContext.getTenantId())
				.row("Method: ", methodSignature.getMethod().getName());

		try {
			// The target runs first; the key lookup below serves only the log and cannot change
			// the returned value.
			proceed = joinPoint.proceed();

			var annotations = Arrays.stream(methodSignature.getMethod().getAnnotations()).iterator();
			String cacheName = "";
			String key = "";

			// No break is taken, so when both annotations are present the one that comes last in
			// reflection order sets cacheName and key.
			while (annotations.hasNext()) {
				var annotation = annotations.next();
				if (annotation instanceof Cacheable) {
					var annotationCacheable = (Cacheable) annotation;
					cacheName = Stream.of(String.join(",", annotationCacheable.value())).collect(Collectors.joining(","));
					key = annotationCacheable.key();

					continue;
				}

				if (annotation instanceof CacheEvict) {
					var annotationCacheable = (CacheEvict) annotation;
					cacheName = Stream.of(String.join(",", annotationCacheable.value())).collect(Collectors.joining(","));
					key = annotationCacheable.key();
				}

			}

			String cacheKey = "";
			try {
				// For "#dto.email", dots become dashes and the split gives ["#dto","email"]; the
				// last part, "email", is read reflectively as a field declared on the class of the
				// first argument, and inherited fields are not found.
				if (key.contains(".") && !key.contains("concat")) {
					String[] cacheKeyadfs = key.replace(".", "-").split("-");
					String defKey = cacheKeyadfs[cacheKeyadfs.length - 1];
					Object object = joinPoint.getArgs()[0];
					var fieldDto = object.getClass().getDeclaredField(defKey);
					fieldDto.setAccessible(true);
					Object fieldObject = fieldDto.get(object);

					cacheKey = StringUtil.objectToString(fieldObject);
				} else { // Se a key for: #organizationDto.email.concat(#organizationDto.cnpj) Nao da para
										// separar por "-", por isso essa alternativa:
					cacheKey = Arrays.stream(joinPoint.getArgs()).map(m -> {
						// Every argument is converted and concatenated with no separator, so
						// arguments "a" and "b" give the key "ab".
						return (String) StringUtil.objectToString(m);
					}).reduce("", String::concat);

				}

				log.debug(logBuilder
						.row("Cache Name: ", cacheName)
						.row("Cache Key: ", cacheKey)
						.build());
			} catch (Throwable e) {
				// A failure while resolving the key, such as a missing field or no arguments, is
				// logged and swallowed, so the target's result is still returned.
				log.error(logBuilder
						.row("Cache Name: ", cacheName)
						.row("Error: ", e.getLocalizedMessage())
						.build());
			}

		} catch (Throwable err) {
			// Only failures from the target or the annotation scan reach here; they are logged and
			// rethrown.
			log.error(logBuilder.row("Error: ", err.getLocalizedMessage()).build());
			throw err;
		}

		return proceed;
	}

	@Override
	public int getOrder() {
		// Spring applies lower order values first, so this aspect wraps outside RabbitAspect,
		// which returns 3.
		return 2;
	}
}
