-- 替身（stand-in）：platform-users.sql 的 PostgreSQL 版本，同样的表、用户与上级（见该文件）。
-- 只用于测试和本地运行，在 schema-postgresql.sql 之后执行，可重复执行。

CREATE TABLE IF NOT EXISTS sys_user (
    id         BIGINT      NOT NULL PRIMARY KEY,
    username   VARCHAR(64) NOT NULL,
    first_name VARCHAR(64),
    last_name  VARCHAR(64),
    enabled    BOOLEAN     NOT NULL DEFAULT TRUE
);

CREATE TABLE IF NOT EXISTS sys_tenant_user (
    id            BIGINT NOT NULL PRIMARY KEY,
    sys_user_id   BIGINT NOT NULL,
    sys_tenant_id BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS sys_employee_org (
    id             BIGINT      NOT NULL PRIMARY KEY,
    user_id        BIGINT      NOT NULL,
    tenant_id      BIGINT      NOT NULL,
    def            BOOLEAN     NOT NULL DEFAULT TRUE,
    leader_user_id BIGINT,
    emp_code       VARCHAR(64)
);

INSERT INTO sys_user (id, username, first_name, last_name, enabled) VALUES
    (1, 'zhangsan', '张三', '张三', TRUE),
    (319833044814266368, 'lisi', '李四', '李四', TRUE),
    (2, 'wangwu', '王五', '王五', TRUE),
    (3, 'zhaoliu', '赵六', '赵六', TRUE)
ON CONFLICT DO NOTHING;

INSERT INTO sys_employee_org (id, user_id, tenant_id, def, leader_user_id, emp_code) VALUES
    (1, 1, 0, TRUE, 319833044814266368, 'E0001'),
    (2, 319833044814266368, 0, TRUE, 1, 'E0002'),
    (3, 2, 0, TRUE, 1, 'E0003'),
    (4, 3, 0, TRUE, 319833044814266368, 'E0004')
ON CONFLICT DO NOTHING;
