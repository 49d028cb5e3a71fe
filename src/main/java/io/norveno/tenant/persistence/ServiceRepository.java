package io.norveno.tenant.persistence;

import io.norveno.tenant.model.Service;

import java.util.Optional;

public interface ServiceRepository extends BaseRepository<Service, Long> {
	/**
	 * Derived query on name. Returns empty when no row matches.
	 */
	Optional<Service> findServiceByName(final String name);
}
