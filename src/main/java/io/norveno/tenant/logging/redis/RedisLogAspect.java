/*
 * Around advice for methods carrying Cacheable or CacheEvict. It runs the method first, then reads
 * the annotation's cache names and key expression and logs the tenant, method, cache name and a
 * resolved key value at debug. Failures while resolving the key are logged and swallowed, so they
 * never change the returned value. Failures of the method itself are logged and rethrown. Order 5
 * places this advice inside HttpLogAspect when both wrap a call.
 */
package io.norveno.tenant.logging.redis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.norveno.tenant.TenantContext;
import io.norveno.tenant.util.LogBuilder;
import io.norveno.tenant.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class RedisLogAspect implements Ordered {

  private static final Logger log = LoggerFactory.getLogger(RedisLogAspect.class);

  @Around("@annotation(org.springframework.cache.annotation.Cacheable) " +
          "|| @annotation(org.springframework.cache.annotation.CacheEvict)")
  public Object interceptRedisCache(ProceedingJoinPoint joinPoint) throws Throwable {

    MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();

    Object proceed = null;
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.registerModule(new ParameterNamesModule())
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule());

    LogBuilder logBuilder = LogBuilder.of()
            .header("========== Redis Listener ==========")
            .row("Tenant Context: ", TenantContext.getTenantId())
            .row("Method: ", methodSignature.getMethod().getName());
    try {

      proceed = joinPoint.proceed();
      Iterator<Annotation> iter = Arrays.stream(methodSignature.getMethod().getAnnotations()).iterator();

      String cacheName = "";
      String cacheKey = "";
      // Both annotations are read from the method as declared. If both are present, whichever one
      // the loop meets last supplies the name and key. Several cache names are joined with commas,
      // e.g. {"users","admins"} gives "users,admins".
      while (iter.hasNext()) {
        Annotation annotation = iter.next();

        if (annotation instanceof Cacheable) {
          Cacheable cacheable = (Cacheable) annotation;
          cacheName = String.join(",", cacheable.value());
          cacheKey = cacheable.key();
          continue;
        }
        if (annotation instanceof CacheEvict) {
          CacheEvict cacheEvict = (CacheEvict) annotation;
          cacheName = String.join(",", cacheEvict.value());
          cacheKey = cacheEvict.key();
        }
      }

      String cacheKeyValue = "";
      try {
        // A dotted key such as "#user.id" is treated as a field path: replacing dots with dashes
        // and splitting gives ["#user","id"], and the last part, "id", is read reflectively from
        // the first argument. Any other key, including one that uses concat, falls back to joining
        // every argument's string form with no separator.
        if (cacheKey.contains(".") && !cacheKey.contains("concat")) {
          //obter o nome do campo
          String[] arrCacheKey = cacheKey.replace(".", "-").split("-");
          String nameFieldObject = arrCacheKey[arrCacheKey.length - 1];

          Object obj = joinPoint.getArgs()[0];

          // getDeclaredField sees only fields declared on the argument's own class. A missing
          // field, an empty argument list or a null first argument all end in the inner catch
          // below.
          Field field = obj.getClass().getDeclaredField(nameFieldObject);
          //Torna o campo acessivel
          field.setAccessible(true);
          //Pega o valor do campo
          Object result = field.get(obj);
          cacheKeyValue = StringUtil.objectToString(result);
        } else {
          cacheKeyValue = Arrays.stream(joinPoint.getArgs()).map(m -> StringUtil.objectToString(m)).reduce("", String::concat);
        }

        log.debug(logBuilder
                .row("Cache Name: ", cacheName)
                .row("Cache Key: ", cacheKeyValue)
                .build());
      } catch (Throwable e) {
        log.error(logBuilder
                .row("Cache Name: ", cacheName)
                .row("Error: ", e.getLocalizedMessage())
                .build());
      }
    } catch (Throwable err) {
      log.error(logBuilder
              .row("Error: ", err.getLocalizedMessage())
              .build());
      throw err;
    }
    return proceed;
  }

  @Override
  public int getOrder() {
    return 5;
  }
}
