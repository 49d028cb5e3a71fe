/*
 * Looks up an Application by its name through a Spring Data derived query.
 */
package io.norveno.tenant.persistence;

import io.norveno.tenant.model.Application;

import java.util.Optional;

public interface ServiceRepository extends BaseRepository<Application, Long> {
	Optional<Application> findServiceByName(final String name);
}
