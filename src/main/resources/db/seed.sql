-- Data the on-premise server needs to start, for the tables of schema.sql (load that first; the
-- configuration tree is in configuration.sql). PostgreSQL. Can be loaded again: existing rows are
-- kept.

-- The one on-premise account: ExecutionContextServiceLocal maps every DNS name to the account
-- named "ixvovex". Its tables are in schema "ixvovex". Capabilities 0: no special capabilities.
INSERT INTO co_tool.account (id, name, dns_name, database_schema, s3_bucket_name, kms_id, region,
        concurrent_users, concurrent_solves, concurrent_tasks_limit, capabilities,
        customization_profile, can_edit_login_image, solver_licenses, task_licenses, disabled)
    VALUES (1, 'ixvovex', 'localhost', 'ixvovex', '', '', '',
        10, 10, 10, 0,
        'default', true, '', '', false)
    ON CONFLICT DO NOTHING;

-- Worker (license) profiles of the account: the children of the license server entry. "Default"
-- is the fallback profile (and the one of lease sessions), "REST" the one of REST sessions.
INSERT INTO co_tool.session_resource (id, account_id, name, profile, capacity, parent_id) VALUES
    (1, 1, 'LicenseServer', '127.0.0.1:5053', 0, NULL),
    (2, 1, 'Default', '127.0.0.1:5053,Worker', 10, 1),
    (3, 1, 'REST', '127.0.0.1:5053,Worker', 10, 1)
    ON CONFLICT DO NOTHING;

-- The root environment, its administrator (userEnc 0, TicketSupport.getMasterTicket: ROOT/admin)
-- and the administrators group (128, the group of the master ticket).
INSERT INTO ixvovex.authentication_environments (id, environment, description, authorization_enc, is_default)
    VALUES (0, 'ROOT', 'Root environment', '', true)
    ON CONFLICT DO NOTHING;

-- Password "admin": TicketSupport.createPasswordDigest, i.e. upper-case hex of
-- HMAC-SHA256(key "ROOT/admin", message "admin").
INSERT INTO ixvovex.authentication_users (user_enc, env, login, name, password, token, token_enabled, mfa_active)
    VALUES (0, 0, 'admin', 'Administrator',
        '9BF5E8D021AEED061CB24868EA66D5675623477EE1AAC7E5DA758FF62EDAAA95', '', false, false)
    ON CONFLICT DO NOTHING;

INSERT INTO ixvovex.authentication_groups (grp_enc, env, usrgroup, max_users)
    VALUES (128, 0, 'admin', -1)
    ON CONFLICT DO NOTHING;

INSERT INTO ixvovex.authentication_user_groups (user_enc, grp_enc)
    VALUES (0, 128)
    ON CONFLICT DO NOTHING;

-- The system buckets that publishing (PublishingService, IxvovexPublisher) and the portal
-- customization (ConfigurationManagerImpl) store into, and that nothing creates: "PublicData" and
-- its children. Everyone (16777215) may read and execute (wire rights 5); only the root
-- administrator may write.
INSERT INTO ixvovex.storage_buckets (id, label, parent_id, authorization_enc, date_created, owner_id) VALUES
    ('00000000-0000-0000-0000-000000000001', 'PublicData', NULL, '100ffffff05', '2026-01-01 00:00:00', 0),
    ('00000000-0000-0000-0000-000000000002', 'Cases', '00000000-0000-0000-0000-000000000001', '100ffffff05', '2026-01-01 00:00:00', 0),
    ('00000000-0000-0000-0000-000000000003', 'ClientApplication', '00000000-0000-0000-0000-000000000001', '100ffffff05', '2026-01-01 00:00:00', 0),
    ('00000000-0000-0000-0000-000000000004', 'ClientIxvovexVersion', '00000000-0000-0000-0000-000000000001', '100ffffff05', '2026-01-01 00:00:00', 0),
    ('00000000-0000-0000-0000-000000000005', 'SessionIxvovexVersion', '00000000-0000-0000-0000-000000000001', '100ffffff05', '2026-01-01 00:00:00', 0),
    ('00000000-0000-0000-0000-000000000006', 'ClientIxvovexLibrary', '00000000-0000-0000-0000-000000000001', '100ffffff05', '2026-01-01 00:00:00', 0),
    ('00000000-0000-0000-0000-000000000007', 'Customization', '00000000-0000-0000-0000-000000000001', '100ffffff05', '2026-01-01 00:00:00', 0)
    ON CONFLICT DO NOTHING;
