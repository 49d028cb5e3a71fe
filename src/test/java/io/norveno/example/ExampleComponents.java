/*
 * Sample service code that the test drives: a job run for every active tenant, a queue listener
 * and a tenant-aware application event with its listener. Each component records what it saw in a
 * static, thread-safe collection, since it runs on job, listener or event threads while the test
 * reads from its own.
 */
package io.norveno.example;

import io.norveno.tenant.TenantContext;
import io.norveno.tenant.enumeration.RunJobOnAllTenants;
import io.norveno.tenant.event.TenantEvent;
import io.norveno.tenant.service.ParameterCacheableService;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.MDC;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.stereotype.Component;

/**
 * The parts a service writes around the library: a job, a listener and an application event.
 */
public class ExampleComponents {

    @Component
    public static class ExampleJob {

        /**
         * Written during job runs and read by the test after run returns.
         */
        public static final List<String> RUNS = new CopyOnWriteArrayList<>();
        private final ParameterCacheableService workers;

        public ExampleJob(ParameterCacheableService workers) {
            this.workers = workers;
        }

        /**
         * The annotation makes the library call this once per active tenant, with that tenant
         * bound.
         */
        @RunJobOnAllTenants(jobName = "example")
        public void run() {
            String tenantId = TenantContext.getTenantId();
            // Records context tenant / MDC tenant / whether the worker mark is set, such as
            // it_a/it_a/true.
            RUNS.add(tenantId + "/" + MDC.get("tenantId") + "/" + workers.workerRunning(tenantId, "ExampleJob-run"));
        }
    }

    @Component
    public static class ExampleListener {

        public static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

        @RabbitListener(queuesToDeclare = @Queue("example.events"))
        public void onEvent(@Header("X-TENANT-ID") String tenantId, Message message) {
            String body = new String(message.getBody());
            RECEIVED.add(tenantId + "/" + TenantContext.getTenantId() + "/" + body);
            // Only the first delivery of fail throws; the redelivered flag lets the second pass,
            // so the test sees fail twice.
            if (body.equals("fail") && !message.getMessageProperties().isRedelivered()) {
                throw new IllegalStateException("the first delivery of fail fails");
            }
        }
    }

    /**
     * A TenantEvent subclass, so publishing it hands the publisher's tenant to the listener.
     */
    public static class ExampleTenantEvent extends TenantEvent {

        public ExampleTenantEvent(Object source) {
            super(source);
        }
    }

    @Component
    public static class ExampleEventListener {

        public static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

        @EventListener
        public void on(ExampleTenantEvent event) {
            // Records the event source and the tenant bound while the listener runs, such as
            // source/it_a.
            RECEIVED.add(event.getSource() + "/" + TenantContext.getTenantId());
        }
    }
}
