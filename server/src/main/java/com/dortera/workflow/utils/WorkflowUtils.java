/*
 * Static helpers shared by the workflow code: parsing BPMN XML into a model, resolving process
 * definition keys through engine services fetched from the Spring context, reading tenant and user
 * ids from the current request, and building SQL fragments. Most SQL builders switch on
 * SpringUtils.getDBType, add a BIGINT cast on PostgreSQL where engine id columns are compared with
 * numeric user ids, and throw WorkflowException for database types they do not handle. The
 * fragments are correlated subqueries that expect the enclosing query to alias its task table as
 * task and, for agent checks, the process definition table as pd.
 */
package com.dortera.workflow.utils;

import com.dortera.commons.utils.JwtUtils;
import com.dortera.commons.utils.SpringUtils;
import com.dortera.commons.utils.SqlUtils;
import com.dortera.workflow.exception.WorkflowException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;

public class WorkflowUtils {

    /**
     * Identity-link types counted as a task's handlers, pasted into IN (...) clauses; links of any
     * other type are ignored by every query here.
     */
    private static final String CANDIDATE = " 'assignee','candidate' ";


    public static BpmnModel getBpmnModel(String xml) {
        BpmnModel bpmnModel = null;
        try {
            // The string is encoded to UTF-8 bytes and read back as UTF-8, so the parser sees the
            // same characters; a null xml fails here and the catch turns that into a
            // WorkflowException.
            InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            // 禁止外部实体和DTD
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xtr = xmlInputFactory.createXMLStreamReader(in);
            bpmnModel = new BpmnXMLConverter().convertToBpmnModel(xtr);
        } catch (Exception e) {
            throw new WorkflowException("\u6d41\u7a0b\u56fexml\u8bfb\u53d6\u6709\u8bef");
        }
        return bpmnModel;
    }


    public static String getProcessDefinitionKey(String processDefinitionId) {
        // Static code cannot receive injected beans, so the RepositoryService is looked up from
        // the Spring context on every call.
        ProcessDefinition processDefinition = SpringUtils.getBean(RepositoryService.class).createProcessDefinitionQuery().processDefinitionId(processDefinitionId).singleResult();
        if (processDefinition == null) {
            throw new WorkflowException("\u6d41\u7a0b\u5b9a\u4e49ID(" + processDefinitionId + ")\u4e0d\u5b58\u5728");
        } else {
            return processDefinition.getKey();
        }
    }

    public static String getProcessDefinitionKeyByProcessInstanceId(String processInstanceId) {
        // The runtime query only finds instances that are still running, so an ended instance also
        // reaches the throw below.
        ProcessInstance processInstance = SpringUtils.getBean(RuntimeService.class).createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            throw new WorkflowException("\u6d41\u7a0b\u5b9e\u4f8bID(" + processInstanceId + ")\u4e0d\u5b58\u5728");
        } else {
            return processInstance.getProcessDefinitionKey();
        }
    }


    /**
     * 节点负责人
     */
    public static String taskLeaderSql(String column, String alias) {
        // Builds a correlated subquery that concatenates the given column of every user linked to
        // task.ID_ as assignee or candidate; the outer query must alias its task table as task.
        String sql = " (SELECT " + SqlUtils.GROUP_CONCAT(column) + " from " + getUserTable() + " where id IN (select ";
        switch (SpringUtils.getDBType()) {
            case MySQL:
                sql += " USER_ID_ ";
                break;
            case ORACLE:
                sql += " USER_ID_ ";
                break;
            case POSTGRESQL:
                // PostgreSQL does not compare USER_ID_ with the numeric user id without this cast;
                // MySQL and Oracle compare as written.
                sql += " CAST(USER_ID_ AS BIGINT) ";
                break;
            default:
                throw new WorkflowException("\u672a\u5bf9\u6307\u5b9a\u6570\u636e\u5e93\u7c7b\u578b(" + SpringUtils.getDBType() + ")\u8fdb\u884c\u5904\u7406");
        }
        // The alias follows the closing parenthesis directly, so with alias "leaders" the fragment
        // ends in ")leaders " and can sit in a select list.
        sql += " from ACT_HI_IDENTITYLINK where TYPE_ in (" + CANDIDATE + ") and TASK_ID_=task.ID_) )" + alias + " ";
        return sql;
    }

    public static String taskLeaderSql(String alias) {
        return taskLeaderSql("last_name", alias);
    }


    /**
     * 待办任务负责人
     */
    public static String taskHandlerSql(String alias) {
        // Same shape as taskLeaderSql but matches only the task's assignee, so a task with no
        // assignee yields NULL for this column.
        String sql = "(SELECT " + SqlUtils.GROUP_CONCAT("last_name") + " from " + getUserTable() + " where id = ";
        switch (SpringUtils.getDBType()) {
            case MySQL:
                sql += " task.ASSIGNEE_ ";
                break;
            case ORACLE:
                sql += " task.ASSIGNEE_ ";
                break;
            case POSTGRESQL:
                sql += " CAST(task.ASSIGNEE_ AS BIGINT) ";
                break;
            default:
                throw new WorkflowException("\u672a\u5bf9\u6307\u5b9a\u6570\u636e\u5e93\u7c7b\u578b(" + SpringUtils.getDBType() + ")\u8fdb\u884c\u5904\u7406");
        }
        sql += ") " + alias + " ";
        return sql;
    }


    /**
     * 当前用户是否为任务的处理人
     */
    public static String isTaskHandlerSql(String currentUserId) {
        // 转义单引号, 防止SQL注入
        String safeUserId = currentUserId == null ? null : currentUserId.replace("'", "''");
        // 如果有assignee人员,则只有auditor是其当前用户才为代办任务
        // 如果没有assignee人员, 候选人为当前用户才为代办任务
        return "(      (task.ASSIGNEE_ IS NOT NULL  and  task.ASSIGNEE_ ='" + safeUserId + "') " +
                "  or " +
                "   (      task.ASSIGNEE_ IS NULL        and       (select count(1) from ACT_HI_IDENTITYLINK  where  TASK_ID_= task.ID_ and TYPE_ in (" + CANDIDATE + ")  and  USER_ID_='" + safeUserId + "' )>0    ) )";
    }

    /**
     * 是否代理人
     * 接口待办任务列表:
     * 条件1: 未配置 选人节点, 候选人为当前用户的任务
     * 条件2: 已配置 选人节点, 且为当前用户的任务
     * 条件3: 配置代办, 且被代办人.被代办审核人有包含当前用户
     */
    public static String isTaskAgentSql(String agentUserIdLikeParam) {
        //  配置代办, 且被代办人.被代办审核人有包含当前用户
        return "   (" +
                "      (       select            count(1)        from wf_agent agent       where " + taskAgentWhereSql() + "           and           " + SqlUtils.CONCAT_COMMA("agent.agentUserIds") + " like " + agentUserIdLikeParam +
                "       )>0    )";
    }

    /**
     * 待办任务代理人
     */
    public static String taskAgentSql(String alias) {
        // Lists the agents of a task's current handlers by name and is written for MySQL only;
        // every other type, PostgreSQL included, throws.
        String sql;
        switch (SpringUtils.getDBType()) {
            case MySQL:
                // The comma list in agentUserIds is split into rows by joining mysql.help_topic as
                // a number sequence, ids 0 to n-1 where n is the comma count plus one. For
                // "3,5,9", n=3; id 1 takes substring_index(..,',',2)="3,5", then its last piece
                // "5".
                sql = "( SELECT " + SqlUtils.GROUP_CONCAT("last_name") + " from " + getUserTable() + " where id IN " +
                        "    (       select            substring_index( substring_index(agent.agentUserIds,',',topic.help_topic_id + 1) ,',',-1)         from wf_agent agent        JOIN mysql.help_topic topic ON topic.help_topic_id < ( length(agent.agentUserIds) - length(REPLACE(agent.agentUserIds, ',', '')) + 1 )        where " + taskAgentWhereSql() +
                        "   )" +
                        ") " + alias + " ";
                break;
            default:
                // 其他数据库暂不支持
                throw new WorkflowException("\u672a\u5bf9\u6307\u5b9a\u6570\u636e\u5e93\u7c7b\u578b(" + SpringUtils.getDBType() + ")\u8fdb\u884c\u5904\u7406");
        }
        return sql;
    }

    /**
     * Matches agent rows for the outer query's process definition (pd.KEY_) that are active now,
     * with a null start or end meaning open-ended, and whose userId is the task's assignee or,
     * when there is none, one of its candidates.
     */
    private static String taskAgentWhereSql() {
        return "           agent.procDefKey=pd.KEY_ " +
                "          and " +
                "           (agent.startTime is null or agent.startTime<=" + SqlUtils.getCurrentDate() + " ) " +
                "           and " +
                "           (agent.endTime is null or agent.endTime>=" + SqlUtils.getCurrentDate() + " ) " +
                "           and " +
                "           (" +
                "              (task.ASSIGNEE_ IS NOT NULL and agent.userId=" + cast_integer_sql("task.ASSIGNEE_") + ")" +
                "              or " +
                "              (task.ASSIGNEE_ IS NULL  and agent.userId in (select " + cast_integer_sql("USER_ID_") + " from ACT_HI_IDENTITYLINK where TYPE_ in (" + CANDIDATE + ") and TASK_ID_=task.ID_))" +
                "          )";
    }


    /**
     * 字段类型转int
     *
     * @param sqlValue sql中的字段名或case when等语句
     */
    public static String cast_integer_sql(String sqlValue) {
        // Returns the expression unchanged on MySQL and Oracle and wrapped in a BIGINT cast on
        // PostgreSQL, e.g. "task.ASSIGNEE_" becomes " CAST(task.ASSIGNEE_  AS BIGINT) ".
        String sql = "";
        switch (SpringUtils.getDBType()) {
            case MySQL:
                sql += sqlValue;
                break;
            case ORACLE:
                sql += sqlValue;
                break;
            case POSTGRESQL:
                sql += " CAST(" + sqlValue + "  AS BIGINT) ";
                break;
            default:
                throw new WorkflowException("\u672a\u5bf9\u6307\u5b9a\u6570\u636e\u5e93\u7c7b\u578b(" + SpringUtils.getDBType() + ")\u8fdb\u884c\u5904\u7406");
        }
        return sql;
    }


    /**
     * 获取租户ID
     */
    public static String getTenantId() {
        // 不是多租户
        if (!SpringUtils.hasTenant()) {
            // Without multi-tenancy every caller shares the fixed tenant "1".
            return "1";
        }

        String tenantId = null;
        try {
            // 从请求头上获取租户ID
            if (StringUtils.isBlank(tenantId)) {
                // The X-Tenant-Id header wins; the JWT is read only when the header is missing or
                // blank.
                tenantId = SpringUtils.getRequest().getHeader("X-Tenant-Id");
                System.out.println("\u8bf7\u6c42\u5934\u7684X-Tenant-Id\u83b7\u53d6\u7684\u79df\u6237ID:" + tenantId);
            }

            // 从JWT上获取租户ID
            if (StringUtils.isBlank(tenantId)) {
                tenantId = JwtUtils.getTenantId();
                System.out.println("\u8bf7\u6c42\u5934\u4e0a\u83b7\u53d6\u7684\u79df\u6237ID:" + tenantId);
            }
        } catch (Exception e) {
            // Any exception from either source falls back to "0" rather than propagating.
            tenantId = "0";
        }
        return tenantId;
    }

    public static String getUserId() {
        String userId = null;
        // 从请求头上获取用户ID
        if (StringUtils.isBlank(userId)) {
            try {
                // A token error is printed and swallowed so that the blank check below turns it
                // into a single WorkflowException.
                userId = JwtUtils.getUserId();
                System.out.println("\u8bf7\u6c42\u5934\u4e2d\u83b7\u53d6\u7684\u7528\u6237ID:" + userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (StringUtils.isBlank(userId)) {
            throw new WorkflowException("\u83b7\u53d6\u7528\u6237ID\u5931\u8d25");
        }
        return userId;
    }


    public static String getEmployeeOrgTable() {
        return SpringUtils.getSystemDBName() + "sys_employee_org";
    }

    public static String getUserTable() {
        return SpringUtils.getSystemDBName() + "sys_user";
    }

    public static String getTenantUserTable() {
        return SpringUtils.getSystemDBName() + "sys_tenant_user";
    }

    public static String handUserTable(String sql) {
        // Only " sys_user " with a space on both sides is rewritten, so sys_user followed by a
        // comma, newline or closing parenthesis stays unqualified.
        return sql.replaceAll(" sys_user ", " " + getUserTable() + " ");
    }

    /**
     * 流程发起人ID字段, 按数据库类型转换
     */
    public static String pi_StartUserIdDbSql(){
        // Uses the alias pi, so the enclosing query must name its process instance table pi.
        String sql = "";
        switch (SpringUtils.getDBType()) {
            case MySQL:
                sql += " pi.START_USER_ID_ ";
                break;
            case ORACLE:
                sql += " pi.START_USER_ID_  ";
                break;
            case POSTGRESQL:
                sql += " CAST(pi.START_USER_ID_  AS BIGINT) ";
                break;
            default:
                throw new WorkflowException("\u672a\u5bf9\u6307\u5b9a\u6570\u636e\u5e93\u7c7b\u578b(" + SpringUtils.getDBType() + ")\u8fdb\u884c\u5904\u7406");
        }
        return sql;
    }

    /**
     * 转换成数据库对应的的boolean类型
     */
    public static Object  convertBoolean(Boolean value){
        // Meant for bind parameters: PostgreSQL gets a real Boolean, the others 1 or 0; null stays
        // null.
        if (value == null) return null;
        switch (SpringUtils.getDBType()) {
            case POSTGRESQL:
                return value;
            default:
                return Boolean.TRUE.equals(value) ? 1 : 0;
        }
    }


    public static Object convertBooleanForSql(Boolean value){
        if (value == null) return null;
        switch (SpringUtils.getDBType()) {
            case POSTGRESQL:
                // Meant for pasting into SQL text, so PostgreSQL gets a quoted literal 'true' or
                // 'false' rather than a Boolean; other databases get 1 or 0.
                return Boolean.TRUE.equals(value) ? "'true'" : "'false'";
            default:
                return Boolean.TRUE.equals(value) ? 1 : 0;
        }
    }



}
