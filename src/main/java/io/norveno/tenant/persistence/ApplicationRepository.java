package io.norveno.tenant.persistence;

import io.norveno.tenant.model.Application;

import java.util.Optional;

/**
 * Interface para crud de Entidades (Application)
 *
 */
public interface ApplicationRepository extends BaseRepository<Application, Long> {

	/**
	 * Name is a unique column, so at most one match; empty when none exists.
	 */
	Optional<Application> findApplicationByName(String name);
}
