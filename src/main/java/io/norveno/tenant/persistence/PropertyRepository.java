package io.norveno.tenant.persistence;

import io.norveno.tenant.model.Property;

/**
 * Interface para crud de Entidades (Property)
 *
 */
public interface PropertyRepository extends BaseRepository<Property, Long> {

}
