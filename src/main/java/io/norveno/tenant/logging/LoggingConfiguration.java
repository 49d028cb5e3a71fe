/*
 * Registers the HTTP log filter and the HTTP, Redis and RabbitMQ logging aspects as beans.
 */
package io.norveno.tenant.logging;

import io.norveno.tenant.configuration.TenantApplicationConfiguration;
import io.norveno.tenant.logging.amqp.RabbitMQTracingAspect;
import io.norveno.tenant.logging.http.HttpLogAspect;
import io.norveno.tenant.logging.http.HttpLogFilter;
import io.norveno.tenant.logging.redis.RedisLogAspect;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LoggingConfiguration {

    /**
     * Defaults to false when the property is absent; the filter gets this value through its
     * constructor, while the RabbitMQ aspect reads the same property through its own field, which
     * has no default.
     */
    @Value("${espheroLoggingContext.enabled:false}")
    private boolean espheroLoggingContext;


    @Bean
    public HttpLogFilter httpLogFilter() {
        return new HttpLogFilter(espheroLoggingContext);
    }

    @Bean
    public HttpLogAspect httpLogAspect(TenantApplicationConfiguration tenantApplicationConfiguration) {
        return new HttpLogAspect(tenantApplicationConfiguration);
    }

    @Bean
    public RedisLogAspect redisLogAspect() {
        return new RedisLogAspect();
    }

    @Bean
    public RabbitMQTracingAspect rabbitMQTracingAspect() {
        return new RabbitMQTracingAspect();
    }

}
