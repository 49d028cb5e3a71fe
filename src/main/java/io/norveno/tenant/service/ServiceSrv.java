/*
 * Reads Application records by name or in full from ServiceRepository, without caching.
 */
package io.norveno.tenant.service;

import io.norveno.tenant.model.Application;
import io.norveno.tenant.persistence.ServiceRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServiceSrv {

    protected Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private ServiceRepository serviceRepository;

    public Application getServiceByName(final String name) {
        // A missing name raises a RuntimeException instead of returning null.
        return serviceRepository.findServiceByName(name).orElseThrow(() -> {
            return new RuntimeException("Erro ao pesquisar o Service por nome " + name);
        });
    }

    public List<Application> getAllServices() {
        return serviceRepository.findAll();
    }
	
}
