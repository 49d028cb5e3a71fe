/*
 * Querydsl query type for TenantService, the link between a service and a tenant, exposing id,
 * inherited data and version, and the service and tenant associations.
 */
package io.norveno.tenant.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;

import java.time.LocalDateTime;

/**
 * QTenantService is a Querydsl query type for TenantService
 */
public class QTenantService extends EntityPathBase<TenantService> {

    private static final long serialVersionUID = 215561672L;

    /**
     * DIRECT2 initializes direct associations two levels deep for the default constructors.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Shared default instance with query alias "tenantService".
     */
    public static final QTenantService tenantService = new QTenantService("tenantService");

    /**
     * Supplies the BaseEntity paths; data and version reuse its path objects.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final DateTimePath<LocalDateTime> data = _super.data;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final QService service;

    public final QTenant tenant;

    public final NumberPath<Integer> version = _super.version;

    public QTenantService(String variable) {
        this(TenantService.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QTenantService(Path<? extends TenantService> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QTenantService(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QTenantService(PathMetadata metadata, PathInits inits) {
        this(TenantService.class, metadata, inits);
    }

    public QTenantService(Class<? extends TenantService> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // service and tenant stay null unless inits marks them initialized, so navigating them
        // then throws NullPointerException.
        this.service = inits.isInitialized("service") ? new QService(forProperty("service")) : null;
        this.tenant = inits.isInitialized("tenant") ? new QTenant(forProperty("tenant")) : null;
    }

}
