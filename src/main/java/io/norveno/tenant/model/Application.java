/*
 * Maps a named service row in tenant.t_service to the tenants linked to it through the
 * t_tenant_service join table. The tenants list is loaded eagerly with a join fetch, so it is
 * already filled when an Application is read, but it is left out of JSON output.
 */
package io.norveno.tenant.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@Table(name = "t_service", schema = "tenant")
@JsonIgnoreProperties({"tenants"})
public class Application extends BaseEntity<Long> {

    private static final long serialVersionUID = 1L;

    // Unique and non-null, so no two services share a name; this is what lets a lookup by name
    // return at most one Application.
    @Column(name = "name", length = 248, unique = true, nullable = false)
    private String name;

    // service_id holds this entity's key and tenant_id the linked tenant's key in the join table.
    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(value = FetchMode.JOIN)
    @JoinTable(

            name = "t_tenant_service",

            schema = "tenant",

            joinColumns = {@JoinColumn(name = "service_id")},

            inverseJoinColumns = {@JoinColumn(name = "tenant_id")}
    )
    private List<Tenant> tenants;

    public String getName() {
        return this.name;
    }

    public List<Tenant> getTenants() {
        return this.tenants;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTenants(List<Tenant> tenants) {
        this.tenants = tenants;
    }

    public String toString() {
        return "Application(name=" + this.getName() + ", tenants=" + this.getTenants() + ")";
    }
}
