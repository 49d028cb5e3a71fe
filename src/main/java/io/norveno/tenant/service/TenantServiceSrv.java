/*
 * Wraps TenantServiceRepository and answers whether a tenant is linked to a service, caching that
 * answer in tenantServiceCache under "serviceName-tenantId". deleteCache has an empty body and
 * only evicts that key. save and deleteById don't evict, so cached answers can outlive the data
 * they came from.
 */
package io.norveno.tenant.service;

import io.norveno.tenant.model.TenantService;
import io.norveno.tenant.persistence.TenantServiceRepository;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class TenantServiceSrv {

	protected Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	private TenantServiceRepository tenantServiceRepository;

	/**
	 * Both true and false are cached, so a later link or tenant deactivation is seen only after
	 * deleteCache runs with the same arguments.
	 */
	@Cacheable(value = "tenantServiceCache", key = "T(java.lang.String).valueOf(#p0).concat('-').concat(#p1)")
	public Boolean hasTenantService(final String serviceName,  final String tenantId) {
		final var ts = tenantServiceRepository.findTenantServiceByServiceNameAndTenantId(serviceName, tenantId);
		// True only when the link exists, has a persisted id and its tenant is active.
		if (ts.isPresent() && Objects.nonNull(ts.get().getId()) && ts.get().getTenant().isActive()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns every TenantService row, unpaged.
	 */
	public List<TenantService> getAllParams() {
		return tenantServiceRepository.findAll();
	}

	@CacheEvict(value = "tenantServiceCache", key = "T(java.lang.String).valueOf(#p0).concat('-').concat(#p1)")
	public void deleteCache(final String serviceName,  final String tenantId) {

	}

	public TenantService save(final TenantService tenantService) {
		return tenantServiceRepository.save(tenantService);
	}

	public Page<TenantService> findAll(final Example<TenantService> example, final Pageable pageable) {
		return tenantServiceRepository.findAll(example, pageable);
	}

	public Optional<TenantService> findById(final Long id) {
		return tenantServiceRepository.findById(id);
	}

	public void deleteById(final Long id) {
		tenantServiceRepository.deleteById(id);
	}

}
