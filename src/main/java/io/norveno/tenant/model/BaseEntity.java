package io.norveno.tenant.model;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

/**
 * Base of the catalogue entities: generated id, creation date and optimistic-lock version.
 */
@MappedSuperclass
@EntityListeners(BaseEntityListener.class)
public abstract class BaseEntity<ID extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private ID id;

    @Column(name = "data")
    private LocalDateTime data;

    @Version
    @Column(name = "version")
    private Integer version;

    /**
     * Sets the creation date; BaseEntityListener calls it before each insert.
     */
    public void definirData() {
        this.data = LocalDateTime.now();
    }
}
