/*
 * Reads task node configuration rows from wf_task_node_config for one process definition key,
 * scoped to the tenant id that WorkflowUtils reports at call time. One overload returns the single
 * row for a task definition id, or null when none exists. The other fetches the rows for a list of
 * task definition ids in one query, using a named IN parameter. Both map the columns by hand into
 * TaskNodeConfig, splitting comma-separated id columns into lists and reading the flags as
 * booleans and one int.
 */
package com.dortera.workflow.dao;

import com.dortera.commons.db.BaseDao;
import com.dortera.commons.utils.SpringUtils;
import com.dortera.workflow.entity.TaskNodeConfig;
import com.dortera.workflow.utils.WorkflowUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Both lookups go through the JdbcTemplates exposed by SpringUtils rather than through members
 * inherited from BaseDao.
 */
@Slf4j
@Repository
public class TaskNodeConfigDao extends BaseDao<TaskNodeConfig> {
    public TaskNodeConfig query(String procDefKey, String taskDefId) {
        String tenantId = WorkflowUtils.getTenantId();
        try {

            // The three ? placeholders bind in order to procDefKey, tenantId and taskDefId,
            // matching the arguments passed after the mapper.
            String sql = "select * from wf_task_node_config  where procDefKey=?  and tenantId=?  and taskDefId=? ";
            // When no row matches, queryForObject throws EmptyResultDataAccessException, which
            // becomes null here. When more than one row matches, a different incorrect-size
            // exception propagates.
            return SpringUtils.getJdbcTemplate().queryForObject(sql, new RowMapper<TaskNodeConfig>() {
                @Override
                public TaskNodeConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
                    TaskNodeConfig taskNodeConfig = new TaskNodeConfig();
                    taskNodeConfig.setProcDefKey(rs.getString("procDefKey"));
                    taskNodeConfig.setTaskDefId(rs.getString("taskDefId"));
                    taskNodeConfig.setAssigneeType(rs.getString("assigneeType"));
                    taskNodeConfig.setCustomParams(rs.getString("customParams"));
                    taskNodeConfig.setCustomParams2(rs.getString("customParams2"));
                    taskNodeConfig.setId(rs.getLong("id"));
                    // JDBC looks up column labels without regard to case, so lowercase labels such
                    // as tenantid still match the table's columns.
                    taskNodeConfig.setTenantId(rs.getString("tenantid"));
                    // A null column leaves the list unset. Otherwise the text is split on commas,
                    // so "12,34" becomes the fixed-size list ["12", "34"].
                    String assigneeUserIdsStr = rs.getString("assigneeUserIds");
                    if (assigneeUserIdsStr != null) {
                        taskNodeConfig.setAssigneeUserIds(Arrays.asList(assigneeUserIdsStr.split(",")));
                    }
                    String assigneeRoleIdsStr = rs.getString("assigneeRoleIds");
                    if (assigneeRoleIdsStr != null) {
                        taskNodeConfig.setAssigneeRoleIds(Arrays.asList(assigneeRoleIdsStr.split(",")));
                    }
                    // getBoolean and getInt return false and 0 for SQL NULL, so an unset flag
                    // column reads as false or 0.
                    taskNodeConfig.setSupportWithdraw(rs.getBoolean("supportwithdraw"));
                    taskNodeConfig.setSupportRejectedFrom(rs.getBoolean("supportrejectedfrom"));
                    taskNodeConfig.setSupportRejectedTo(rs.getBoolean("supportrejectedto"));
                    taskNodeConfig.setSupportAddSignBefore(rs.getBoolean("supportaddsignbefore"));
                    taskNodeConfig.setSupportAddSignAfter(rs.getBoolean("supportaddsignafter"));
                    taskNodeConfig.setSupportDelegation(rs.getBoolean("supportdelegation"));
                    taskNodeConfig.setSupportTransfer(rs.getBoolean("supporttransfer"));
                    taskNodeConfig.setSupportContinuousComplete(rs.getInt("supportcontinuouscomplete"));
                    return taskNodeConfig;
                }
            }, procDefKey, tenantId, taskDefId);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Returns every row whose taskDefId is in the list, and ids that have no row are simply absent
     * from the result.
     */
    public List<TaskNodeConfig> query(String procDefKey, List<String> taskDefIds) {
        String tenantId = WorkflowUtils.getTenantId();
        try {

            String sql = "select * from wf_task_node_config where procDefKey=:procDefKey and tenantId=:tenantId and taskDefId in (:taskDefIds)";
            Map<String, Object> params = new HashMap<>();
            params.put("procDefKey", procDefKey);
            params.put("tenantId", tenantId);
            // NamedParameterJdbcTemplate expands the list into one placeholder per element, so
            // ["a", "b"] becomes in (?, ?).
            params.put("taskDefIds", taskDefIds);
            // When nothing matches, query returns an empty list.
            return SpringUtils.getNamedParameterJdbcTemplate().query(sql, params, new RowMapper<TaskNodeConfig>() {
                @Override
                public TaskNodeConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
                    TaskNodeConfig taskNodeConfig = new TaskNodeConfig();
                    taskNodeConfig.setProcDefKey(rs.getString("procDefKey"));
                    taskNodeConfig.setTaskDefId(rs.getString("taskDefId"));
                    taskNodeConfig.setAssigneeType(rs.getString("assigneeType"));
                    taskNodeConfig.setCustomParams(rs.getString("customParams"));
                    taskNodeConfig.setCustomParams2(rs.getString("customParams2"));
                    taskNodeConfig.setId(rs.getLong("id"));
                    taskNodeConfig.setTenantId(rs.getString("tenantid"));
                    String assigneeUserIdsStr = rs.getString("assigneeUserIds");
                    if (assigneeUserIdsStr != null) {
                        taskNodeConfig.setAssigneeUserIds(Arrays.asList(assigneeUserIdsStr.split(",")));
                    }
                    taskNodeConfig.setSupportWithdraw(rs.getBoolean("supportwithdraw"));
                    taskNodeConfig.setSupportRejectedFrom(rs.getBoolean("supportrejectedfrom"));
                    taskNodeConfig.setSupportRejectedTo(rs.getBoolean("supportrejectedto"));
                    taskNodeConfig.setSupportAddSignBefore(rs.getBoolean("supportaddsignbefore"));
                    taskNodeConfig.setSupportAddSignAfter(rs.getBoolean("supportaddsignafter"));
                    taskNodeConfig.setSupportDelegation(rs.getBoolean("supportdelegation"));
                    taskNodeConfig.setSupportTransfer(rs.getBoolean("supporttransfer"));
                    taskNodeConfig.setSupportContinuousComplete(rs.getInt("supportcontinuouscomplete"));
                    return taskNodeConfig;
                }
            });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
