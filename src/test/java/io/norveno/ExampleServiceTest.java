/*
 * Runs the example service end to end against live PostgreSQL, Redis and RabbitMQ. Setup creates
 * three tenants in the catalogue, each with its own database: it_a and it_b active, it_off
 * inactive. Each test drives one path of the library through HTTP, queues, the scheduled job, the
 * parameter cache or application events. It then checks the effect in a tenant database, in Redis
 * keys, in the provider's pool map or in the captured output. The tests share these rows, keys and
 * pools, and the per-class lifecycle lets the non-static @BeforeAll use injected beans.
 */
package io.norveno;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.norveno.example.ExampleComponents.ExampleEventListener;
import io.norveno.example.ExampleComponents.ExampleJob;
import io.norveno.example.ExampleComponents.ExampleListener;
import io.norveno.example.ExampleComponents.ExampleTenantEvent;
import io.norveno.tenant.TenantContext;
import io.norveno.tenant.configuration.ParamConfiguration;
import io.norveno.tenant.enumeration.PropertyCode;
import io.norveno.tenant.exception.TenantParameterNotFound;
import io.norveno.tenant.persistence.hibernate.DynamicDataSourceBasedMultiTenantConnectionProvider;
import io.norveno.tenant.presentation.dto.ParamDto;
import io.norveno.tenant.presentation.dto.TenantDto;
import io.norveno.tenant.rabbit.RabbitProducer;
import io.norveno.tenant.service.ParameterCacheableService;
import io.norveno.tenant.service.ParameterService;
import io.norveno.tenant.service.ServiceSrv;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * One test a job, through the example service against PostgreSQL, Redis and RabbitMQ on localhost.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@ExtendWith(OutputCaptureExtension.class)
class ExampleServiceTest {

    // "tenant", encrypted with example-key-0123 (see AESUtilsTest)
    private static final String PASSWORD = "uA27bsLNSpAkln/clKaclw==";

    /**
     * Runs on the default data source, where the tenant schema of the catalogue lives.
     */
    @Autowired JdbcTemplate catalogue;
    @Autowired StringRedisTemplate redis;
    @Autowired TestRestTemplate http;
    @Autowired ConnectionFactory connectionFactory;
    /**
     * Used to open tenant connections and to read its private pool map.
     */
    @Autowired DynamicDataSourceBasedMultiTenantConnectionProvider provider;
    @Autowired ParameterService parameterService;
    @Autowired ParamConfiguration paramConfiguration;
    @Autowired ServiceSrv serviceSrv;
    @Autowired ExampleJob job;
    /**
     * Reads and clears the worker-running marks that the job leaves in Redis.
     */
    @Autowired ParameterCacheableService workers;
    @Autowired ApplicationEventPublisher publisher;

    @BeforeAll
    void tenants() {
        // Parameter and service links hold the tenant's numeric id, so they go before the tenants.
        // The escaped underscore matches only ids starting with the literal it_, never a name such
        // as itx.
        catalogue.update("DELETE FROM tenant.t_param WHERE tenant_id IN (SELECT id FROM tenant.t_tenant WHERE tenant_id LIKE 'it\\_%')");
        catalogue.update("DELETE FROM tenant.t_tenant_service WHERE tenant_id IN (SELECT id FROM tenant.t_tenant WHERE tenant_id LIKE 'it\\_%')");
        catalogue.update("DELETE FROM tenant.t_tenant WHERE tenant_id LIKE 'it\\_%'");
        // ON CONFLICT DO NOTHING lets repeated runs keep the shared service and property rows.
        catalogue.update("INSERT INTO tenant.t_service (name) VALUES (?) ON CONFLICT (name) DO NOTHING", "example");
        catalogue.update("INSERT INTO tenant.t_property (code) VALUES (?) ON CONFLICT (code) DO NOTHING", PropertyCode.TZ.name());
        for (String tenantId : List.of("it_a", "it_b", "it_off")) {
            // Each run starts from an empty <tenantId>_example database, the name the provider
            // connects to, so no note table exists before migration.
            catalogue.execute("DROP DATABASE IF EXISTS " + tenantId + "_example");
            catalogue.execute("CREATE DATABASE " + tenantId + "_example");
            // Only it_off is stored inactive.
            catalogue.update("INSERT INTO tenant.t_tenant (tenant_id, url, db, password, active) VALUES (?, ?, ?, ?, ?)",
                    tenantId, "jdbc:postgresql://localhost:5432/" + tenantId, "tenant", PASSWORD, !tenantId.equals("it_off"));
            // The cross join filtered by both names links the tenant to the example service with
            // one row.
            catalogue.update("INSERT INTO tenant.t_tenant_service SELECT s.id, t.id FROM tenant.t_service s, tenant.t_tenant t "
                    + "WHERE s.name = ? AND t.tenant_id = ?", "example", tenantId);
        }
        // Removes migration markers, parameter cache entries and worker marks from earlier runs,
        // all of which have it_ in their keys.
        redis.delete(redis.keys("*it_*"));
    }

    @AfterEach
    void clearTenant() {
        // TenantContext is per thread and tests share the JUnit thread, so a tenant left by one
        // test would leak into the next.
        TenantContext.clear();
    }

    /**
     * Polls up to 100 times 200 ms, about 20 seconds, then asserts once more so a timeout fails
     * with a message.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    private ResponseEntity<String> get(String path, String tenantId) {
        HttpHeaders headers = new HttpHeaders();
        // With no tenant the header is left out, to test the request without one.
        if (tenantId != null) {
            headers.set("X-TENANT-ID", tenantId);
        }
        return http.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    /**
     * Opens the tenant's pool through the provider; the count is 1 once migration has created the
     * note table, and 0 before.
     */
    private Integer noteTables(String tenantId) throws Exception {
        try (Connection connection = provider.getConnection(tenantId)) {
            var rs = connection.createStatement().executeQuery("SELECT count(*) FROM information_schema.tables WHERE table_name = 'note'");
            rs.next();
            return rs.getInt(1);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, DataSource> pools() {
        // The field holds HikariDataSource values, hence the unchecked cast; identity checks on
        // these values show whether a pool was replaced.
        return (Map<String, DataSource>) ReflectionTestUtils.getField(provider, "dataSources");
    }

    private static JsonNode jsonLine(CapturedOutput output, String logger, String contains) throws Exception {
        await(() -> output.getOut().contains(contains));
        // Takes the last matching line, the newest record, and parses from the first brace, since
        // the log pattern puts text before the JSON.
        String line = Arrays.stream(output.getOut().split("\n")).filter(l -> l.contains(logger) && l.contains(contains)).reduce((a, b) -> b).orElseThrow();
        return new ObjectMapper().readTree(line.substring(line.indexOf('{')));
    }

    @Test
    void migrationEndpointMigratesTheRequestsTenantOnce() throws Exception {
        ResponseEntity<String> response = get("/tenant/configuration/migration", "it_a");
        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        // The StatusDto body written as JSON.
        assertThat(response.getBody()).isEqualTo("{\"status\":\"UP\",\"message\":\"Migration initialized!\"}");
        assertThat(noteTables("it_a")).isEqualTo(1);
        // The marker key has the form MIGRATION_EXECUTED::tenant::service.
        assertThat(redis.hasKey("MIGRATION_EXECUTED::it_a::example")).isTrue();

        // An unknown tenant and a missing header both give 404.
        assertThat(get("/tenant/configuration/migration", "it_unknown").getStatusCodeValue()).isEqualTo(404);
        assertThat(get("/tenant/configuration/migration", null).getStatusCodeValue()).isEqualTo(404);

        // a failed migration (no database yet) is run again by the next request
        catalogue.execute("DROP DATABASE it_off_example");
        get("/tenant/configuration/migration", "it_off");
        // The failed attempt leaves no marker, so a later request can retry it.
        assertThat(redis.hasKey("MIGRATION_EXECUTED::it_off::example")).isFalse();
        catalogue.execute("CREATE DATABASE it_off_example");
        get("/tenant/configuration/migration", "it_off");
        // it_off is inactive, yet a request with its header still migrates it.
        assertThat(noteTables("it_off")).isEqualTo(1);
    }

    @Test
    void tenantEventsFromRabbitMqBuildRebuildAndDropPools() throws Exception {
        RabbitTemplate rabbit = new RabbitTemplate(connectionFactory);
        // The JSON converter sends the DTOs in the form the library's queue listeners read.
        rabbit.setMessageConverter(new Jackson2JsonMessageConverter());

        // A fanout exchange ignores the routing key, hence the empty string.
        rabbit.convertAndSend("multi.tenancy.tenant.add.fanout", "", new TenantDto("it_b"));
        await(() -> pools().containsKey("it_b"));
        await(() -> redis.hasKey("MIGRATION_EXECUTED::it_b::example"));
        // Adding a tenant also runs its migration.
        assertThat(noteTables("it_b")).isEqualTo(1);

        DataSource added = pools().get("it_b");
        rabbit.convertAndSend("multi.tenancy.tenant.update.fanout", "", new TenantDto("it_b"));
        // Compared by identity: an update puts in a new pool object.
        await(() -> pools().get("it_b") != added);

        DataSource updated = pools().get("it_b");
        rabbit.convertAndSend("multi.tenancy.param.fanout", "", new ParamDto("another"));
        // Nothing should change for another application, so there is nothing to await; a fixed
        // wait gives the listener time to act.
        Thread.sleep(1000);
        assertThat(pools().get("it_b")).isSameAs(updated);
        rabbit.convertAndSend("multi.tenancy.param.fanout", "", new ParamDto("example"));
        // A parameter message for this application rebuilds each held pool.
        await(() -> pools().get("it_b") != updated);

        rabbit.convertAndSend("multi.tenancy.tenant.delete.fanout", "", new TenantDto("it_b"));
        await(() -> !pools().containsKey("it_b"));
    }

    @Test
    void providerConnectsToTheTenantsDatabase() throws Exception {
        try (Connection connection = provider.getConnection("it_a")) {
            // The stored URL ending /it_a plus the application suffix; the user comes from the db
            // column, and connecting at all shows the password was decrypted.
            assertThat(connection.getMetaData().getURL()).isEqualTo("jdbc:postgresql://localhost:5432/it_a_example");
            assertThat(connection.getMetaData().getUserName()).isEqualTo("tenant");
        }
        try (Connection connection = provider.getAnyConnection()) {
            // With no tenant the provider returns the catalogue database.
            assertThat(connection.getMetaData().getURL()).isEqualTo("jdbc:postgresql://localhost:5432/tenant");
        }
    }

    @Test
    void jobRunsOnEachActiveTenantWithItsWorkerMarked() {
        ExampleJob.RUNS.clear();
        job.run();
        // Each entry is context tenant / MDC tenant / worker mark: during each call both hold the
        // tenant and the mark is set, and inactive it_off is skipped.
        assertThat(ExampleJob.RUNS).contains("it_a/it_a/true", "it_b/it_b/true").noneMatch(run -> run.startsWith("it_off"));
        // The job leaves no tenant bound on the calling thread and removes its mark afterwards.
        assertThat(TenantContext.getTenantId()).isNull();
        assertThat(redis.hasKey("workerRunning::it_a-ExampleJob-run")).isFalse();

        // A mark set in advance makes the next run skip it_a as already running.
        redis.opsForValue().set("workerRunning::it_a-ExampleJob-run", "1");
        ExampleJob.RUNS.clear();
        job.run();
        assertThat(ExampleJob.RUNS).contains("it_b/it_b/true").noneMatch(run -> run.startsWith("it_a"));
        workers.clearWorkerRunning();
        assertThat(redis.hasKey("workerRunning::it_a-ExampleJob-run")).isFalse();
    }

    @Test
    void parametersAreReadThroughTheRedisCache(CapturedOutput output) {
        // Gives it_a a TZ value of UTC for the example service.
        catalogue.update("INSERT INTO tenant.t_param (tenant_id, service_id, property_id, value) SELECT t.id, s.id, p.id, ? "
                + "FROM tenant.t_tenant t, tenant.t_service s, tenant.t_property p WHERE t.tenant_id = ? AND s.name = ? AND p.code = ?",
                "UTC", "it_a", "example", PropertyCode.TZ.name());
        TenantContext.setTenantId("it_a");
        // Clearing first makes the read go to the database and fill the cache.
        parameterService.clearCacheParam("it_a");
        assertThat(parameterService.getParamValue(PropertyCode.TZ)).isEqualTo("UTC");
        assertThat(redis.hasKey("paramCache::example-it_a")).isTrue();
        // A property with no row throws instead of returning null.
        assertThatThrownBy(() -> parameterService.getParamValue(PropertyCode.JAVA_OPTS)).isInstanceOf(TenantParameterNotFound.class);

        catalogue.update("UPDATE tenant.t_param SET value = ? WHERE tenant_id = (SELECT id FROM tenant.t_tenant WHERE tenant_id = ?)", "BRT", "it_a");
        // The database now holds BRT but the cached UTC is still returned, which shows reads come
        // from Redis.
        assertThat(paramConfiguration.getParam(PropertyCode.TZ).getValue()).isEqualTo("UTC");
        parameterService.clearCacheParam("it_a");
        // After clearing, the overload that takes the tenant explicitly reads the new value.
        assertThat(paramConfiguration.getParam("it_a", PropertyCode.TZ).getValue()).isEqualTo("BRT");
        // The service lists inactive tenants as well.
        assertThat(serviceSrv.getServiceByName("example").getTenants()).extracting("tenantId").contains("it_a", "it_b", "it_off");

        // the cache log of RedisLogAspect
        assertThat(output.getOut()).contains("Cache Name: paramCache").contains("Cache Key: exampleit_a");
    }

    @Test
    void requestLogIsOneJsonLineWithEndpointAndEvents(CapturedOutput output) throws Exception {
        assertThat(get("/echo/hello", "it_a").getBody()).isEqualTo("hello");
        // HttpLog writes the whole request as one JSON line.
        JsonNode log = jsonLine(output, "logging.http.HttpLog", "\"path\":\"/echo/hello\"");
        assertThat(log.get("tenantId").asText()).isEqualTo("it_a");
        assertThat(log.get("verb").asText()).isEqualTo("GET");
        assertThat(log.get("httpStatus").asInt()).isEqualTo(200);
        // The route pattern, not the concrete path.
        assertThat(log.get("endpoint").asText()).isEqualTo("/echo/{word}");
        assertThat(log.get("durationMillis").isNumber()).isTrue();
        // logs holds the events captured while the request ran, here the controller's own message.
        assertThat(log.get("logs").findValuesAsText("message")).contains("echo called with hello");
    }

    @Test
    void producerStampsTheTenantAndTheListenerBindsAndLogsIt(CapturedOutput output) throws Exception {
        TenantContext.setTenantId("it_a");
        // The producer stamps X-TENANT-ID from the tenant bound to the sending thread.
        new RabbitProducer(connectionFactory).convertAndSend("example.events", "ping");
        // Both the header and the TenantContext inside the listener carry it_a.
        assertThat(ExampleListener.RECEIVED.poll(20, TimeUnit.SECONDS)).isEqualTo("it_a/it_a/ping");
        JsonNode log = jsonLine(output, "AmqpListenerLog", "\"queueName\":\"example.events\"");
        assertThat(log.get("tenantId").asText()).isEqualTo("it_a");

        // a listener's failure sends the message back to the queue
        new RabbitProducer(connectionFactory).convertAndSend("example.events", "fail");
        // Two deliveries: the first throws and the message comes back, the redelivery succeeds.
        assertThat(ExampleListener.RECEIVED.poll(20, TimeUnit.SECONDS)).isEqualTo("it_a/it_a/fail");
        assertThat(ExampleListener.RECEIVED.poll(20, TimeUnit.SECONDS)).isEqualTo("it_a/it_a/fail");
    }

    @Test
    void tenantEventHandsThePublishersTenantToTheListener() throws Exception {
        TenantContext.setTenantId("it_a");
        // Built while it_a is bound and published after the context is cleared; the listener still
        // sees it_a, so the tenant is taken when the event is built.
        ExampleTenantEvent event = new ExampleTenantEvent("source");
        TenantContext.clear();
        publisher.publishEvent(event);
        assertThat(ExampleEventListener.RECEIVED.poll(5, TimeUnit.SECONDS)).isEqualTo("source/it_a");
    }
}
