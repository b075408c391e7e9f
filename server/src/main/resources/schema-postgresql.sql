-- 工作流自有表(wf_*)，PostgreSQL，启动时执行，可重复执行(配置 spring.profiles.active=postgresql)
-- 表名、列名不加引号，按小写建立；代码中 wf_procDef/wf_procdef、tenantId/tenantid 混用均可
-- BaseDao 在 PostgreSQL 上自带雪花ID新增；其他直接写SQL新增的表由序列生成ID

-- 流程类别
CREATE TABLE IF NOT EXISTS wf_category (
    id BIGSERIAL PRIMARY KEY,
    tenantId VARCHAR(64),
    name VARCHAR(255)
);

-- 流程定义
CREATE TABLE IF NOT EXISTS wf_procdef (
    id BIGSERIAL PRIMARY KEY,
    tenantId VARCHAR(64),
    categoryId BIGINT,
    name VARCHAR(255),
    key VARCHAR(255),
    appPrefixUrl VARCHAR(500),
    state VARCHAR(32),
    supportInvalid BOOLEAN NOT NULL DEFAULT FALSE,
    es1 VARCHAR(255),
    es2 VARCHAR(255),
    es3 VARCHAR(255),
    es4 VARCHAR(255),
    es5 VARCHAR(255),
    xml TEXT
);

-- 流程实例
CREATE TABLE IF NOT EXISTS wf_procinst (
    id BIGSERIAL PRIMARY KEY,
    tenantId VARCHAR(64),
    procInstId VARCHAR(64),
    procInstName VARCHAR(500),
    businessKey VARCHAR(255),
    status VARCHAR(32)
);

-- 审批意见
CREATE TABLE IF NOT EXISTS wf_comment (
    id BIGSERIAL PRIMARY KEY,
    tenantId VARCHAR(64),
    userId VARCHAR(64),
    type VARCHAR(32),
    procInstId VARCHAR(64),
    taskId VARCHAR(64),
    taskDefKey VARCHAR(255),
    message TEXT,
    time TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3)
);

-- 任务节点配置
CREATE TABLE IF NOT EXISTS wf_task_node_config (
    id BIGSERIAL PRIMARY KEY,
    tenantId VARCHAR(64),
    procDefKey VARCHAR(255),
    taskDefId VARCHAR(255),
    assigneeType VARCHAR(32),
    customParams TEXT,
    customParams2 TEXT,
    assigneeUserIds TEXT,
    assigneeRoleIds TEXT,
    supportWithdraw BOOLEAN,
    supportRejectedFrom BOOLEAN,
    supportRejectedTo BOOLEAN,
    supportAddSignBefore BOOLEAN,
    supportAddSignAfter BOOLEAN,
    supportDelegation BOOLEAN,
    supportTransfer BOOLEAN,
    supportContinuousComplete INT
);

-- 任务节点配置-流程变量条件
CREATE TABLE IF NOT EXISTS wf_task_node_config_variable_condition (
    id BIGSERIAL PRIMARY KEY,
    tenantId VARCHAR(64),
    configId BIGINT,
    condition VARCHAR(2000),
    assigneeUserIds TEXT
);

-- 流程代理人
CREATE TABLE IF NOT EXISTS wf_agent (
    id BIGSERIAL PRIMARY KEY,
    tenantId VARCHAR(64),
    userId BIGINT,
    procDefKey VARCHAR(255),
    agentUserIds TEXT,
    startTime TIMESTAMP,
    endTime TIMESTAMP
);

-- 用户流程角色
CREATE TABLE IF NOT EXISTS wf_user_role (
    id BIGSERIAL PRIMARY KEY,
    userId BIGINT,
    roleId BIGINT
);

-- 待办同步任务
CREATE TABLE IF NOT EXISTS wf_sync_task (
    id BIGSERIAL PRIMARY KEY,
    tenant_id VARCHAR(64),
    task_id VARCHAR(255),
    api_url VARCHAR(500),
    api_req TEXT,
    sync_id BIGINT,
    sync_status INT,
    sync_count INT NOT NULL DEFAULT 0,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    delete_flag INT DEFAULT 0
);

-- 第三方接口调用日志
CREATE TABLE IF NOT EXISTS wf_third_api_log (
    id BIGSERIAL PRIMARY KEY,
    tenant_id VARCHAR(64),
    task_id VARCHAR(255),
    api_url VARCHAR(500),
    api_desc VARCHAR(255),
    api_req TEXT,
    api_status INT,
    log_content TEXT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    delete_flag INT DEFAULT 0
);

-- 请假单(示例)
CREATE TABLE IF NOT EXISTS wf_demo_leave (
    id BIGSERIAL PRIMARY KEY,
    tenantId VARCHAR(64),
    days BIGINT,
    reason VARCHAR(1000),
    createUserId BIGINT,
    appr_proc_inst_id VARCHAR(64),
    appr_status VARCHAR(32),
    appr_time TIMESTAMP,
    appr_create_user_id BIGINT,
    appr_user_id BIGINT,
    appr_comment VARCHAR(1000)
);
