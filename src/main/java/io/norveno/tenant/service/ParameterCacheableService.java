/*
 * Wraps parameter persistence and two named caches for tenant-aware services. Tenant parameter
 * lists are cached in 'paramCache' under a serviceName-tenantId key, and a method with an empty
 * body evicts them. Worker run flags live in 'workerRunning' under a tenantId-nameJob key:
 * startWorker caches 1 and stopWorker evicts it. workerRunning bypasses the cache abstraction and
 * reads Redis directly, using a key that has to match the one the cache stores, 'workerRunning::'
 * plus the key.
 */
package io.norveno.tenant.service;

import io.norveno.tenant.model.Parameter;
import io.norveno.tenant.persistence.ParameterRepository;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ParameterCacheableService {

    private static final Logger log = LoggerFactory.getLogger(ParameterCacheableService.class);

    private final ParameterRepository paramRepository;
    private final RedisTemplate<String, String> redisTemplate;

    /*
        CACHE PARAMs
     */

    @Cacheable(
            value = "paramCache",
            key = "T(java.lang.String).valueOf(#p0).concat('-').concat(#p1)")
    public List<Parameter> getTenantParameters(String serviceName, String tenantId) {
        // Results are cached per key, e.g. service 'billing' and tenant 't1' give 'billing-t1'. An
        // empty Optional from the repository becomes a RuntimeException, and Spring does not cache
        // a thrown result.
        return paramRepository.findParamByServiceNameAndTenantId(serviceName, tenantId)
                .orElseThrow(() -> new RuntimeException("Erro ao pesquisar o param por Service Name "+serviceName+" And Tenant ID "+tenantId));
    }

    public List<Parameter> getAllParams() {
        return paramRepository.findAll();
    }

    /**
     * Because the body is empty, a call does nothing but drop the paramCache entry for the same
     * key, so the next getTenantParameters goes to the repository. Like the cached methods, this
     * only works when called through the Spring proxy, not from inside this class.
     */
    @CacheEvict(value = "paramCache", key = "T(java.lang.String).valueOf(#p0).concat('-').concat(#p1)")
    public void deleteTenantParametersByServiceId(String serviceName, String tenantId) {
    }

    public Parameter save(Parameter param) {
        return paramRepository.save(param);
    }

    public Page<Parameter> findAll(Example<Parameter> example, Pageable pageRequest) {
        return paramRepository.findAll(example, pageRequest);
    }

    public Optional<Parameter> findById(Long id) {
        return paramRepository.findById(id);
    }

    public void deleteById(Long id) {
        paramRepository.deleteById(id);
    }


    /*
        CACHE WORKERS
     */
    @Cacheable(
            value = "workerRunning",
            key = "T(java.lang.String).valueOf(#p0).concat('-').concat(#p1)")
    public int startWorker(String tenantId, String nameJob) {
        // The returned 1 is what gets cached. While the entry exists, later calls return the
        // stored value without running the body.
        return 1;
    }

    @CacheEvict(value = "workerRunning", key = "T(java.lang.String).valueOf(#p0).concat('-').concat(#p1)")
    public int stopWorker(String tenantId, String nameJob) {
        return 0;
    }

    public boolean workerRunning(String tenantId, String nameJob) {
        Integer value = 0;
        // A raw connection is used so the value can be fetched by its exact byte key. The finally
        // block always closes it.
        RedisConnection connection = this.redisTemplate.getConnectionFactory().getConnection();
        try {
            String key = "workerRunning::".concat(tenantId).concat("-").concat(nameJob);
            // A missing key makes connection.get return null and the String constructor throw. A
            // non-numeric value fails parsing. Either error is swallowed, value stays 0, and the
            // worker reads as not running.
            value = Integer.valueOf(new String(connection.get(key.getBytes())));
        } catch (Exception ignored) {
        } finally {
            connection.close();
        }

        return Objects.nonNull(value) && value == 1;
    }

    /**
     * Evicts every workerRunning entry, so afterwards each worker of each tenant reads as stopped.
     */
    @CacheEvict(value = "workerRunning", allEntries = true)
    public void clearWorkerRunning() {
    }
}
