-- 替身（stand-in）：平台的用户表，只含服务端 SQL 读取的表和列（UserDao、QueryDao、WorkflowDao、
-- ProcInstDao、WorkflowUtils、ProcInstQuery）。只用于测试和本地运行，在服务端的 schema.sql 之后执行，
-- 可重复执行。与工作流表同库（workflow.SystemDBName 为空）；用户都在租户 0（workflow.hasTenant 为 true，
-- 令牌 yst_ti=0），所以 sys_tenant_user 中没有他们的行（QueryDao.getUsers 对租户 0 取无租户行的用户）。
-- 用户 1 与 319833044814266368 是请假 demo（LeaveService）指定的会签人；每个用户都有上级领导。

CREATE TABLE IF NOT EXISTS sys_user (
    id         BIGINT       NOT NULL PRIMARY KEY,
    username   VARCHAR(64)  NOT NULL,
    first_name VARCHAR(64),
    last_name  VARCHAR(64),
    enabled    TINYINT(1)   NOT NULL DEFAULT 1
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_tenant_user (
    id            BIGINT NOT NULL PRIMARY KEY,
    sys_user_id   BIGINT NOT NULL,
    sys_tenant_id BIGINT NOT NULL
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_employee_org (
    id             BIGINT      NOT NULL PRIMARY KEY,
    user_id        BIGINT      NOT NULL,
    tenant_id      BIGINT      NOT NULL,
    def            TINYINT(1)  NOT NULL DEFAULT 1,
    leader_user_id BIGINT,
    emp_code       VARCHAR(64)
) DEFAULT CHARSET = utf8mb4;

INSERT IGNORE INTO sys_user (id, username, first_name, last_name, enabled) VALUES
    (1, 'zhangsan', '张三', '张三', 1),
    (319833044814266368, 'lisi', '李四', '李四', 1),
    (2, 'wangwu', '王五', '王五', 1),
    (3, 'zhaoliu', '赵六', '赵六', 1);

INSERT IGNORE INTO sys_employee_org (id, user_id, tenant_id, def, leader_user_id, emp_code) VALUES
    (1, 1, 0, 1, 319833044814266368, 'E0001'),
    (2, 319833044814266368, 0, 1, 1, 'E0002'),
    (3, 2, 0, 1, 1, 'E0003'),
    (4, 3, 0, 1, 319833044814266368, 'E0004');
