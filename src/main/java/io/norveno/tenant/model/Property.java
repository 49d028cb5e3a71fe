/*
 * Catalogue row naming a property that tenant parameters refer to.
 */
package io.norveno.tenant.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A parameter's property; code holds a PropertyCode name.
 */
@Entity
@Table(name = "t_property", schema = "tenant")
public class Property extends BaseEntity<Long> {

    private static final long serialVersionUID = 1L;

    /**
     * Unique and non-null, so each code has one row; the test's insert relies on a conflict on
     * this column.
     */
    @Column(name = "code", unique = true, nullable = false)
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
