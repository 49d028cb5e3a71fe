/*
 * Holds one configuration value, stored as text, for a given tenant, service and property. Helper
 * getters parse that text into a boolean, integer, long or decimal, and return false or zero when
 * it fails the matching StringUtil check. The key field is not persisted and lives only in memory
 * and serialized output. Instances come from the no-arg constructor for JPA, the all-args
 * constructor, or the fluent builder, which gathers the five fields and hands them to that
 * constructor.
 */
package io.norveno.tenant.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.norveno.tenant.util.StringUtil;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "t_param", schema = "tenant")
public class Parameter extends BaseEntity<Long> {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "tenant_id", nullable = false)
    private Tenant tenant;

    @ManyToOne
    @JoinColumn(name = "service_id", nullable = false)
    private Application service;

    @ManyToOne
    @JoinColumn(name = "property_id", nullable = false)
    private Property property;

    /**
     * Required TEXT column; every typed getter below reads from this one string.
     */
    @Column(name = "value", columnDefinition = "TEXT", nullable = false)
    private String value;

    /**
     * Not a column, so it stays null on entities loaded from the database until it is set
     * afterward.
     */
    @Transient
    private String key;

    @JsonIgnore
    public Boolean getBooleanValue() {
        // True only when the text passes the boolean check and equals "true" exactly; the
        // comparison is case-sensitive, so "TRUE" gives false.
        return StringUtil.isBoolean(getValue()) && getValue().equals("true");
    }

    @JsonIgnore
    public Integer getIntegerValue() {
        // For example, "42" yields 42 and "abc" yields 0, so callers cannot tell a stored zero
        // from an unparseable value.
        return StringUtil.isInteger(getValue()) ? Integer.parseInt(getValue()) : Integer.valueOf(0);
    }

    @JsonIgnore
    public BigDecimal getBigDecimalValue() {
        // Goes through a double, so digits beyond double precision are lost; BigDecimal.valueOf
        // then uses the double's shortest string form, so "0.1" stays 0.1.
        return StringUtil.isBigDecimal(getValue()) ? BigDecimal.valueOf(Double.parseDouble(getValue())) : BigDecimal.ZERO;
    }

    @JsonIgnore
    public Long getLongValue() {
        // Uses the same fallback as the integer getter, so text that is not a long gives 0L.
        return StringUtil.isLong(getValue()) ? Long.parseLong(getValue()) : Long.valueOf(0);
    }

    public static ParameterBuilder builder() {
        return new ParameterBuilder();
    }

    public Tenant getTenant() {
        return tenant;
    }

    public Application getService() {
        return service;
    }

    public Property getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public void setService(Application service) {
        this.service = service;
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Parameter() {
    }

    public Parameter(Tenant tenant, Application service, Property property, String value, String key) {
        this.tenant = tenant;
        this.service = service;
        this.property = property;
        this.value = value;
        this.key = key;
    }

    public static class ParameterBuilder {
        private Tenant tenant;
        private Application service;
        private Property property;
        private String value;
        private String key;

        ParameterBuilder() {
        }

        public ParameterBuilder tenant(Tenant tenant) {
            this.tenant = tenant;
            return this;
        }

        public ParameterBuilder service(Application service) {
            this.service = service;
            return this;
        }

        public ParameterBuilder property(Property property) {
            this.property = property;
            return this;
        }

        public ParameterBuilder value(String value) {
            this.value = value;
            return this;
        }

        public ParameterBuilder key(String key) {
            this.key = key;
            return this;
        }

        /**
         * Passes the fields through without checks, so the non-null columns are enforced only when
         * the entity is persisted.
         */
        public Parameter build() {
            return new Parameter(tenant, service, property, value, key);
        }

        public String toString() {
            return "Parameter.ParameterBuilder(tenant=" + tenant + ", service=" + service + ", property=" + property + ", value=" + value + ", key=" + key + ")";
        }
    }
}
