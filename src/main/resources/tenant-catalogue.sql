-- The tenant catalogue that the entities of io.norveno.tenant.model map. Safe to run twice.
CREATE SCHEMA IF NOT EXISTS tenant;

CREATE TABLE IF NOT EXISTS tenant.t_tenant (
    id           BIGSERIAL PRIMARY KEY,
    data         TIMESTAMP,
    version      INTEGER,
    tenant_id    VARCHAR(255) NOT NULL UNIQUE,
    url          VARCHAR(255),
    db           VARCHAR(255),
    password     VARCHAR(255),
    jdbc_options VARCHAR(255),
    active       BOOLEAN
);

CREATE TABLE IF NOT EXISTS tenant.t_service (
    id      BIGSERIAL PRIMARY KEY,
    data    TIMESTAMP,
    version INTEGER,
    name    VARCHAR(248) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS tenant.t_property (
    id      BIGSERIAL PRIMARY KEY,
    data    TIMESTAMP,
    version INTEGER,
    code    VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS tenant.t_param (
    id          BIGSERIAL PRIMARY KEY,
    data        TIMESTAMP,
    version     INTEGER,
    tenant_id   BIGINT NOT NULL REFERENCES tenant.t_tenant (id),
    service_id  BIGINT NOT NULL REFERENCES tenant.t_service (id),
    property_id BIGINT NOT NULL REFERENCES tenant.t_property (id),
    value       TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS tenant.t_tenant_service (
    service_id BIGINT NOT NULL REFERENCES tenant.t_service (id),
    tenant_id  BIGINT NOT NULL REFERENCES tenant.t_tenant (id),
    PRIMARY KEY (service_id, tenant_id)
);
