/*
 * Exposes GET /tenant/configuration/migration, which loads the current request's tenant and
 * publishes a TenantMigration event for listeners to handle.
 */
package io.norveno.tenant.controller;

import io.norveno.tenant.TenantContext;
import io.norveno.tenant.event.TenantMigration;
import io.norveno.tenant.presentation.dto.StatusDto;
import io.norveno.tenant.service.TenantSrv;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/tenant/configuration")
public class TenantController {

	@Autowired
	private TenantSrv tenantSrv;

	@Autowired
	protected ApplicationEventPublisher publisher;

	@GetMapping(value = { "/migration" })
	public ResponseEntity<StatusDto> migration() {
		try {
			// A 200 only confirms the event was published; how the migration proceeds depends on
			// the listeners.
			this.publisher.publishEvent(new TenantMigration(this.tenantSrv.getTenant(TenantContext.getTenantId())));
			return ResponseEntity.ok().body(new StatusDto(StatusDto.UP, "Migration initialized!"));
		} catch(final Exception e) {
			// Any exception, including a failed tenant lookup, becomes a bodiless 404.
			return ResponseEntity.notFound().build();
		}
	}

}
