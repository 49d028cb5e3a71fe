/*
 * Sends AMQP messages that carry the current tenant. After the usual conversion of each outgoing
 * object, it adds an X-TENANT-ID header taken from TenantContext.
 */
package io.norveno.tenant.rabbit;

import io.norveno.tenant.TenantContext;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

public class RabbitProducer extends RabbitTemplate {

    public RabbitProducer(ConnectionFactory connectionFactory) {
        super(connectionFactory);
    }

    @Override
    protected Message convertMessageIfNecessary(Object object) {
        Message message = super.convertMessageIfNecessary(object);
        // The header is read when the message is converted, so TenantContext must already hold the
        // tenant before a send.
        message.getMessageProperties().getHeaders().put("X-TENANT-ID", TenantContext.getTenantId());
        return message;
    }
}
