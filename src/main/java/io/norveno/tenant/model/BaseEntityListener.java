/*
 * JPA callback that calls definirData on any BaseEntity just before it is first persisted.
 */
package io.norveno.tenant.model;

import javax.persistence.PrePersist;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseEntityListener {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @PrePersist
    public void baseEntityPrePersist(BaseEntity<?> baseEntity) {
        baseEntity.definirData();
    }
}
