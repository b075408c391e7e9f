/*
 * Reads per-task-node configuration rows from wf_task_node_config. Both lookups are narrowed to
 * the process definition key and to the tenant id that WorkflowUtils gives for the current call.
 * One overload fetches a single node, the other several nodes at once, and each maps columns onto
 * TaskNodeConfig properties by name.
 */
package com.dortera.workflow.dao;

import com.dortera.commons.db.BaseDao;
import com.dortera.commons.utils.SpringUtils;
import com.dortera.workflow.entity.TaskNodeConfig;
import com.dortera.workflow.utils.WorkflowUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class TaskNodeConfigDao extends BaseDao<TaskNodeConfig> {

    private static final Logger log = LoggerFactory.getLogger(TaskNodeConfigDao.class);

    /**
     * Returns one node's config, or null when no row matches, because Spring's queryForObject
     * throws EmptyResultDataAccessException on zero rows and the catch turns that into null. More
     * than one matching row still throws.
     */
    public TaskNodeConfig query(String procDefKey, String taskDefId) {
        String tenantId = WorkflowUtils.getTenantId();
        try {
            String sql = "select * from wf_task_node_config " +
                    " where procDefKey=? " +
                    " and tenantId=? " +
                    " and taskDefId=? ";
            return SpringUtils.getJdbcTemplate().queryForObject(sql, new BeanPropertyRowMapper<>(TaskNodeConfig.class), procDefKey, tenantId, taskDefId);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Fetches configs for many task nodes in one query. The named template expands the taskDefIds
     * collection into one bound placeholder per element inside the in clause. Nodes without a row
     * are simply absent from the returned list.
     */
    public List<TaskNodeConfig> query(String procDefKey, List<String> taskDefIds) {
        String tenantId = WorkflowUtils.getTenantId();
        try {
            String sql = "select * from wf_task_node_config " +
                    " where procDefKey=:procDefKey " +
                    " and tenantId=:tenantId " +
                    " and taskDefId in (:taskDefIds)  ";

            Map<String, Object> params = new HashMap<>();
            params.put("procDefKey", procDefKey);
            params.put("tenantId", tenantId);
            params.put("taskDefIds", taskDefIds);

            return SpringUtils.getNamedParameterJdbcTemplate().query(sql, params, new BeanPropertyRowMapper<>(TaskNodeConfig.class));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
