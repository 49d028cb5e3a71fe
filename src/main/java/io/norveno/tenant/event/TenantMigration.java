/*
 * Event whose source is the tenant to migrate; TenantFlywayMigration listens for it.
 */
package io.norveno.tenant.event;

import io.norveno.tenant.model.Tenant;

import org.springframework.context.ApplicationEvent;

public class TenantMigration extends ApplicationEvent {

	private static final long serialVersionUID = 111L;

	public TenantMigration(Tenant model) {
		super(model);
	}

	@Override
	public Tenant getSource() {
		// The cast holds because the only constructor takes a Tenant.
		return (Tenant) super.getSource();
	}

}
