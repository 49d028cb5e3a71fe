/*
 * Sets up the RabbitMQ side of tenant synchronisation: a caching connection factory built from
 * Spring Boot's RabbitProperties, a JSON message converter, and a RabbitAdmin that declares one
 * fanout exchange per event type. Every application except master also gets its own queue per
 * event, named after the application and bound to that exchange, so each one receives a copy of
 * every published event. Listener failures go to a handler that only logs them.
 */
package io.norveno.tenant.rabbit;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.api.RabbitListenerErrorHandler;
import org.springframework.amqp.rabbit.support.ListenerExecutionFailedException;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.amqp.RabbitProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configurator Rabbit Multi Tenancy
 *
 */
@EnableRabbit
@Configuration
@ConditionalOnProperty(name = "multitenancy.enabled", havingValue = "true", matchIfMissing = true)
public class RabbitMultiTenancyConfig {

    Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Suffix joined to each event name to form its exchange name; the _EXCHANGE constants below
     * spell out the results.
     */
    public static final String EXCHANGE_FANOUT = "fanout";
    public static final String QUEUE_MULTI_TENANCY_TENANT = "multi.tenancy.tenant";
    public static final String QUEUE_MULTI_TENANCY_TENANT_ADD = "multi.tenancy.tenant.add";
    public static final String QUEUE_MULTI_TENANCY_TENANT_ADD_EXCHANGE = "multi.tenancy.tenant.add.fanout";
    public static final String QUEUE_MULTI_TENANCY_TENANT_DELETE = "multi.tenancy.tenant.delete";
    public static final String QUEUE_MULTI_TENANCY_TENANT_DELETE_EXCHANGE = "multi.tenancy.tenant.delete.fanout";
    public static final String QUEUE_MULTI_TENANCY_TENANT_UPDATE = "multi.tenancy.tenant.update";
    public static final String QUEUE_MULTI_TENANCY_TENANT_UPDATE_EXCHANGE = "multi.tenancy.tenant.update.fanout";
    public static final String QUEUE_MULTI_TENANCY_PARAM = "multi.tenancy.param";
    public static final String QUEUE_MULTI_TENANCY_PARAM_EXCHANGE = "multi.tenancy.param.fanout";


    @Autowired
    private RabbitProperties rabbitProperties;

    /**
     * Must be set, since an unresolvable placeholder fails startup; the value decides both the
     * queue prefixes and whether any queues are declared.
     */
    @Value("${multitenancy.application.name}")
    public  String applicationName;

    @Bean
    public MessageConverter jsonMessageConverterMultiTenancy() {
        return new Jackson2JsonMessageConverter();
    }

    @Bean
    public RabbitAdmin rabbitMultitenancy() {
        // Calling cacheConnectionFactory() inside a Configuration class returns the container's
        // singleton bean rather than building a second factory.
        RabbitAdmin rabbitAdmin = new RabbitAdmin(cacheConnectionFactory());

        List<String> queues = Arrays.asList(
                QUEUE_MULTI_TENANCY_TENANT_ADD,
                QUEUE_MULTI_TENANCY_TENANT_DELETE,
                QUEUE_MULTI_TENANCY_TENANT_UPDATE,
                QUEUE_MULTI_TENANCY_PARAM);

        queues.stream().forEach(q -> {
            // For example, multi.tenancy.tenant.add becomes the exchange
            // multi.tenancy.tenant.add.fanout.
            FanoutExchange exchange = new FanoutExchange(q + "." + EXCHANGE_FANOUT);
            rabbitAdmin.declareExchange(exchange);
            // The application named master declares only the exchanges, so it has no queues of its
            // own; any other name, such as billing, gets the queue
            // billing.multi.tenancy.tenant.add bound to the add exchange.
            if(!applicationName.equals("master")) {
                Queue queue = new Queue(applicationName.concat(".").concat(q));
                rabbitAdmin.declareQueue(queue);
                rabbitAdmin.declareBinding(BindingBuilder.bind(queue).to(exchange));
            }
        });

        return rabbitAdmin;
    }

    @Bean
    public CachingConnectionFactory cacheConnectionFactory() {
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
        // Only the host, port, username and password are taken from the spring.rabbitmq
        // properties.
        connectionFactory.setHost(rabbitProperties.getHost());
        connectionFactory.setPort(rabbitProperties.getPort());
        connectionFactory.setUsername(rabbitProperties.getUsername());
        connectionFactory.setPassword(rabbitProperties.getPassword());
        return connectionFactory;
    }

    @Bean
    public RabbitListenerErrorHandler consultErrorHandler() {
        return new RabbitListenerErrorHandler() {
            @Override
            public Object handleError(Message amqpMessage, org.springframework.messaging.Message<?> message,
                                      ListenerExecutionFailedException exception) throws Exception {
                // Logging and returning null instead of throwing keeps the failure from
                // propagating to the listener container.
                log.error(exception.getMessage(), exception);
                return null;
            }
        };
    }

}
