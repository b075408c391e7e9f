/*
 * Helpers for a Flowable-based workflow service: they parse BPMN XML into a model, look up a
 * process definition key through Flowable services taken from the Spring context, and build SQL
 * fragments that list a task's leaders, handler and agents or test whether a user handles or
 * stands in for a task. The fragments expect the outer query to alias the Flowable task row as
 * task and, for agent fragments, the process definition as pd. User names come from sys_user with
 * the system database name as prefix. Tenant and user ids come from JwtUtils.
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
     * Identity-link types spliced between the parentheses of every TYPE_ IN (...) filter below.
     */
    private static final String CANDIDATE = " 'assignee','candidate' ";

    /**
     * Any failure, including a null xml whose getBytes throws inside the try, becomes a
     * WorkflowException and the original cause is dropped.
     */
    public static BpmnModel getBpmnModel(String xml) {
        BpmnModel bpmnModel = null;
        try {
            // Encoding and decoding both use UTF-8, so the reader sees the same characters as the
            // input string.
            InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            // 禁止解析外部实体
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xtr = xmlInputFactory.createXMLStreamReader(in);
            BpmnXMLConverter converter = new BpmnXMLConverter();
            bpmnModel = converter.convertToBpmnModel(xtr);
        }catch (Exception e) {
            throw new WorkflowException("流程图xml读取有误");
        }
        return bpmnModel;
    }

    /**
     * No matching definition gives a WorkflowException with the id in its message, never a null
     * key.
     */
    public static String getProcessDefinitionKey(String processDefinitionId) {
        ProcessDefinition processDefinition = SpringUtils.getBean(RepositoryService.class).createProcessDefinitionQuery().processDefinitionId(processDefinitionId).singleResult();
        if(processDefinition == null) {
            throw new WorkflowException("流程定义ID(" + processDefinitionId + ")不存在");
        }
        return processDefinition.getKey();
    }

    /**
     * RuntimeService queries only running instances, so an ended instance also leads to the
     * exception.
     */
    public static String getProcessDefinitionKeyByProcessInstanceId(String processInstanceId) {
        ProcessInstance processInstance = SpringUtils.getBean(RuntimeService.class).createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if(processInstance == null) {
            throw new WorkflowException("流程实例ID(" + processInstanceId + ")不存在");
        }
        return processInstance.getProcessDefinitionKey();
    }

    /**
     * Correlated subquery that joins the names of users linked to the current task as assignee or
     * candidate; the alias is appended right after the closing parenthesis.
     */
    public static String taskLeaderSql(String column, String alias) {
        return " (SELECT " + SqlUtils.GROUP_CONCAT(column) + " from " + getUserTable() + " where id IN (select USER_ID_ from ACT_HI_IDENTITYLINK where TYPE_ in (" + CANDIDATE + ") and TASK_ID_=task.ID_) )" + alias + " ";
    }
    /**
     * Uses first_name as the displayed column.
     */
    public static String taskLeaderSql(String alias) {
        return taskLeaderSql("first_name", alias);
    }

    /**
     * Only task.ASSIGNEE_ is looked up, so candidate users never appear here.
     */
    public static String taskHandlerSql(String alias) {
        return "(SELECT " + SqlUtils.GROUP_CONCAT("first_name") + " from " + getUserTable() + " where id = task.ASSIGNEE_) " + alias + " ";
    }

    /**
     * True when the user is the assignee, or when the task has no assignee and the user has an
     * assignee or candidate link to it; the id is placed inside single quotes as given.
     */
    public static String isTaskHandlerSql(String currentUserId) {
        return "" +
                "(      (task.ASSIGNEE_ IS NOT NULL  and  task.ASSIGNEE_ ='"+currentUserId+"')" +
                "   or    " +
                "(" +
                "      task.ASSIGNEE_ IS NULL " +
                "       and    " +
                "   (select count(1) from ACT_HI_IDENTITYLINK  where  TASK_ID_= task.ID_ and TYPE_ in ("+CANDIDATE+")  and  USER_ID_='" + currentUserId + "' )>0" +
                "    ) )";
    }

    /**
     * The argument is spliced verbatim as the right side of LIKE, so the caller supplies a pattern
     * or placeholder matching the form SqlUtils.CONCAT_COMMA gives agentUserIds.
     */
    public static String isTaskAgentSql(String agentUserIdLikeParam) {
        return "   " +
                "(      (" +
                "       select " +
                "           count(1)" +
                "        from wf_agent agent       where " +
                taskAgentWhereSql() + "           and" +
                "           "+SqlUtils.CONCAT_COMMA("agent.agentUserIds")+" like "+agentUserIdLikeParam+"" +
                "       )>0" +
                "    )" +
                "";
    }

    /**
     * Only MySQL is handled. For agentUserIds "a,b,c", length 5 minus 3 without commas plus 1
     * gives 3 help_topic rows (ids 0, 1, 2), and the nested substring_index calls pick a, b and c.
     */
    public static String taskAgentSql(String alias) {
        switch (SpringUtils.getDBType()) {
            case MySQL:
                // 借助 mysql.help_topic 将逗号分隔的代理人ID拆分成多行
                return "( SELECT " + SqlUtils.GROUP_CONCAT("first_name") + " from " + getUserTable() + " where id IN " +
                        "    (" +
                        "       select " +
                        "           substring_index( substring_index(agent.agentUserIds,',',topic.help_topic_id + 1) ,',',-1) " +
                        "        from wf_agent agent " +
                        "       JOIN mysql.help_topic topic ON topic.help_topic_id < ( length(agent.agentUserIds) - length(REPLACE(agent.agentUserIds, ',', '')) + 1 ) " +
                        "       where " +
                        taskAgentWhereSql() + "" +
                        "   )) " + alias + " ";
            // Any other database type fails here rather than yielding SQL.
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
    }

    /**
     * An agent applies when its process key equals pd.KEY_, the current date lies in its window (a
     * null bound is open), and its userId is the task assignee or, for an unassigned task, one of
     * the candidate users.
     */
    private static String taskAgentWhereSql() {
        return "           agent.procDefKey=pd.KEY_" +
                "           and" +
                "            (agent.startTime is null or agent.startTime<=" + SqlUtils.getCurrentDate() + " ) " +
                "           and" +
                "            (agent.endTime is null or agent.endTime>=" + SqlUtils.getCurrentDate() + " ) " +
                "           and" +
                "            (" +
                "               (task.ASSIGNEE_ IS NOT NULL and agent.userId=task.ASSIGNEE_)" +
                "               or" +
                "               (task.ASSIGNEE_ IS NULL     and agent.userId in (select USER_ID_ from ACT_HI_IDENTITYLINK where TYPE_ in ("+CANDIDATE+") and TASK_ID_=task.ID_))" +
                "           )";
    }

    /**
     * Without tenant support the tenant is "1"; if JwtUtils throws, "0" is returned instead.
     */
    public static String getTenantId() {
        if(!SpringUtils.hasTenant()) {
            return "1";
        }
        String tenantId = null;
        try {
            if(StringUtils.isBlank(tenantId)) {
                tenantId = JwtUtils.getTenantId();
                System.out.println("请求头上获取的租户ID:" + tenantId);
            }
        } catch (Exception e) {
            tenantId = "0";
        }
        return tenantId;
    }
    /**
     * Exceptions from JwtUtils are printed and swallowed; a blank id then throws, so callers
     * receive only non-blank ids.
     */
    public static String getUserId(){
        String userId = null;
        if(StringUtils.isBlank(userId)) {
            try {
                userId = JwtUtils.getUserId();
                System.out.println("请求头中获取的用户ID:" + userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(StringUtils.isBlank(userId)) {
            throw new WorkflowException("获取用户ID失败");
        }
        return userId;
    }
    /**
     * The prefix is joined with no separator, so a non-empty prefix must end with its own
     * separator.
     */
    public static String getUserTable() {
        return SpringUtils.getSystemDBName() + "sys_user";
    }
    public static String getTenantUserTable() {
        return SpringUtils.getSystemDBName() + "sys_tenant_user";
    }


    /**
     * replaceAll matches only sys_user with a single space on each side, so "from sys_user where"
     * is rewritten but a name at the string end or next to a newline is not.
     */
    public static String handUserTable(String sql) {
        return sql.replaceAll(" sys_user ", " " + getUserTable() + " ");
    }
}
