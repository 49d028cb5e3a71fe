/*
 * Base event that remembers the tenant active when it was created and restores it for whoever
 * reads the source.
 */
package io.norveno.tenant.event;

import io.norveno.tenant.TenantContext;

import org.springframework.context.ApplicationEvent;

public abstract class TenantEvent extends ApplicationEvent {

    private final String tenantId;

    public TenantEvent(Object source) {
        super(source);
        this.tenantId = TenantContext.getTenantId();
    }

    @Override
    public Object getSource() {
        // Reading the source puts the captured tenant into TenantContext on the reading thread, so
        // listeners run under the publisher's tenant.
        TenantContext.setTenantId(this.tenantId);
        return super.getSource();
    }
}
