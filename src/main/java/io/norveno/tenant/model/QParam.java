/*
 * Querydsl query type for Param entities, giving typed paths to build predicates over id, value,
 * the inherited data and version fields, and the property, service and tenant associations.
 */
package io.norveno.tenant.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import java.time.LocalDateTime;

/**
 * QParam is a Querydsl query type for Param
 */
public class QParam extends EntityPathBase<Param> {

    private static final long serialVersionUID = 878082218L;

    /**
     * DIRECT2 initializes direct associations two levels deep when the default constructors are
     * used.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Shared default instance whose query alias is "param".
     */
    public static final QParam param = new QParam("param");

    /**
     * Holds the BaseEntity paths; data and version below are the same path objects.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final DateTimePath<LocalDateTime> data = _super.data;

    public final NumberPath<Long> id = createNumber("id", Long.class);

    public final QProperty property;

    public final QService service;

    public final QTenant tenant;

    public final StringPath value = createString("value");

    public final NumberPath<Integer> version = _super.version;

    public QParam(String variable) {
        this(Param.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QParam(Path<? extends Param> path) {
        // Inits come from the parent path's metadata, so a nested QParam may leave associations
        // uninitialized.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QParam(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QParam(PathMetadata metadata, PathInits inits) {
        this(Param.class, metadata, inits);
    }

    public QParam(Class<? extends Param> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Each association is null unless inits marks it initialized; navigating through a null
        // one throws NullPointerException.
        this.property = inits.isInitialized("property") ? new QProperty(forProperty("property")) : null;
        this.service = inits.isInitialized("service") ? new QService(forProperty("service")) : null;
        this.tenant = inits.isInitialized("tenant") ? new QTenant(forProperty("tenant")) : null;
    }

}
