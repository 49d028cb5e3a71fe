/*
 * Wraps ParamRepository and caches getParams results in paramCache under "serviceName-tenantId".
 * deleteParamsByServiceId has an empty body and only evicts that same key, so callers must pass
 * arguments in the same order. save and deleteById leave the cache untouched.
 */
package io.norveno.tenant.service;

import io.norveno.tenant.model.Parameter;
import io.norveno.tenant.persistence.ParamRepository;

import java.util.List;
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
public class ParamSrv {

	protected Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	private ParamRepository paramRepository;

	/**
	 * Example: ("billing", "t1") caches under "billing-t1". A null service name becomes "null",
	 * but a null tenant id makes concat throw NullPointerException.
	 */
	@Cacheable(value = "paramCache", key = "T(java.lang.String).valueOf(#p0).concat('-').concat(#p1)")
	public List<Parameter> getParams(final String serviceName,  final String tenantId) {
		// An empty Optional raises a RuntimeException, which is not cached, so the next call
		// queries again.
		return paramRepository.findParamByServiceNameAndTenantId(serviceName, tenantId).orElseThrow(() -> {
			return new RuntimeException("Erro ao pesquisar o param por Service Name " + serviceName + " And Tenant ID " + tenantId);
		});
	}

	public List<Parameter> getAllParams() {
		return paramRepository.findAll();
	}

	/**
	 * Eviction is applied by the Spring proxy, so only calls from outside this bean clear the
	 * entry.
	 */
	@CacheEvict(value = "paramCache", key = "T(java.lang.String).valueOf(#p0).concat('-').concat(#p1)")
	public void deleteParamsByServiceId(final String serviceName,  final String tenantId) {

	}

	public Parameter save(final Parameter param) {
		return paramRepository.save(param);
	}

	public Page<Parameter> findAll(final Example<Parameter> example, final Pageable pageable) {
		return paramRepository.findAll(example, pageable);
	}

	public Optional<Parameter> findById(final Long id) {
		return paramRepository.findById(id);
	}

	public void deleteById(final Long id) {
		paramRepository.deleteById(id);
	}

}
