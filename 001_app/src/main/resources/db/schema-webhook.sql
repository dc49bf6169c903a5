-- The webhook tables (PostgreSQL), applied at start.
CREATE TABLE IF NOT EXISTS webhooks (
    id         BIGSERIAL PRIMARY KEY,
    name       VARCHAR(255)             NOT NULL,
    url        VARCHAR(2048)            NOT NULL,
    secret     VARCHAR(255),
    enabled    BOOLEAN                  NOT NULL DEFAULT TRUE,
    created_at TIMESTAMP WITH TIME ZONE NOT NULL,
    updated_at TIMESTAMP WITH TIME ZONE NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_webhooks_created_at ON webhooks (created_at);

CREATE TABLE IF NOT EXISTS webhook_events (
    id         BIGSERIAL PRIMARY KEY,
    webhook_id BIGINT      NOT NULL REFERENCES webhooks (id) ON DELETE CASCADE,
    event_type VARCHAR(64) NOT NULL,
    UNIQUE (webhook_id, event_type)
);
CREATE INDEX IF NOT EXISTS idx_webhook_events_event_type ON webhook_events (event_type);

CREATE TABLE IF NOT EXISTS webhook_delivery_logs (
    id               BIGSERIAL PRIMARY KEY,
    webhook_id       BIGINT                   NOT NULL REFERENCES webhooks (id) ON DELETE CASCADE,
    event_type       VARCHAR(64)              NOT NULL,
    request_url      VARCHAR(2048),
    request_headers  TEXT,
    request_body     TEXT,
    response_status  INTEGER,
    response_body    TEXT,
    response_headers TEXT,
    duration_ms      INTEGER                  NOT NULL DEFAULT 0,
    success          BOOLEAN,
    error_message    TEXT,
    attempt_number   INTEGER                  NOT NULL,
    created_at       TIMESTAMP WITH TIME ZONE NOT NULL,
    delivery_id      VARCHAR(64)              NOT NULL,
    parent_log_id    BIGINT,
    status           VARCHAR(16)              NOT NULL,
    next_retry_at    TIMESTAMP WITH TIME ZONE
);
CREATE INDEX IF NOT EXISTS idx_webhook_delivery_logs_webhook ON webhook_delivery_logs (webhook_id, created_at);
CREATE INDEX IF NOT EXISTS idx_webhook_delivery_logs_retry ON webhook_delivery_logs (status, next_retry_at);
CREATE INDEX IF NOT EXISTS idx_webhook_delivery_logs_pending ON webhook_delivery_logs (status, created_at);
