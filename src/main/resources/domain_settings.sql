-- The calling program's org table, in its plainest form; prepareDbSchema adds data_key_fk.
CREATE TABLE IF NOT EXISTS domain_settings (
    id BIGINT(20) NOT NULL,
    PRIMARY KEY (id)
)
