/*
 * Reads user and employee-organisation rows with Spring JDBC for the workflow module. The paged
 * list and count queries take their filter SQL and bound values from one UserQuery, so page
 * contents and totals use the same filter. The other methods look up a user's name, check that an
 * id exists, resolve leaders and fetch employee codes. Table names come from WorkflowUtils on each
 * call rather than being fixed in the SQL.
 */
package com.dortera.workflow.dao;

import com.dortera.commons.db.Where;
import com.dortera.commons.utils.SqlUtils;
import com.dortera.workflow.controller.UserQuery;
import com.dortera.workflow.utils.WorkflowUtils;
import com.dortera.workflow.vo.UserVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@RequiredArgsConstructor
public class UserDao {

    private final JdbcTemplate jdbcTemplate;

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * 用户分页查询
     */
    public List<UserVo> queryList(UserQuery query) {
        // Filter SQL and its values come from the same Where, so the ? placeholders in getSql line
        // up with getValues in order.
        Where where = query.getWhere();
        String sql = "select u.id, u.first_name firstname, u.last_name lastname, u.username from " + WorkflowUtils.getUserTable() + " u where " + where.getSql() + query.getSortSql();
        // Paging is applied to SQL that already carries the sort clause.
        sql = SqlUtils.handPage(sql, query);
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(UserVo.class), where.getValues().toArray());
    }

    /**
     * 用户总数
     */
    public long queryCount(UserQuery query) {
        Where where = query.getWhere();
        // Same table and filter as queryList but without sort or paging, so it counts every
        // matching row.
        String sql = "select count(1) from " + WorkflowUtils.getUserTable() + " u where " + where.getSql();
        return jdbcTemplate.queryForObject(sql, Long.class, where.getValues().toArray());
    }

    /**
     * Returns the user's last_name. On no row or any query error it returns null, and the error is
     * printed, not rethrown.
     */
    public String queryName(Long userId) {
        try {
            String sql = "select last_name from " + WorkflowUtils.getUserTable() + " where id=?";
            return jdbcTemplate.queryForObject(sql, String.class, userId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean existUserId(String userId) {
        String sql = "select count(1) from " + WorkflowUtils.getUserTable() + " where id=?";
        // userId must be numeric, otherwise Long.valueOf throws NumberFormatException.
        Long count = jdbcTemplate.queryForObject(sql, Long.class, Long.valueOf(userId));
        // Any count above zero is a match, so duplicate rows for the id still give true.
        return count > 0;
    }

    /**
     * Ids come back as strings. userIds must be non-empty for the IN list.
     */
    public List<String> queryUserId(List<Object> userIds) {
        String sql = "SELECT id FROM " + WorkflowUtils.getUserTable() + " WHERE id IN (:userIds)";
        Map<String, Object> params = new HashMap<>();
        params.put("userIds", userIds);
        // Each element of userIds gets its own placeholder in the IN list; ids with no row are
        // simply absent from the result.
        return namedParameterJdbcTemplate.queryForList(sql, params, String.class);
    }

    /**
     * Both ids must parse as longs. Only rows flagged as def and having a leader are returned.
     */
    public List<String> queryLeaderUserId(@NotBlank String userId, @NotBlank String tenantId) {
        String sql = "select leader_user_id from " + WorkflowUtils.getEmployeeOrgTable() + " where user_id = :userId and tenant_id = :tenantId and def = :def and leader_user_id is not null";
        Map<String, Object> params = new HashMap<>();
        params.put("userId", Long.parseLong(userId));
        params.put("tenantId", Long.parseLong(tenantId));
        // The def flag is bound from convertBoolean(true) rather than a literal true.
        params.put("def", WorkflowUtils.convertBoolean(true));
        return namedParameterJdbcTemplate.queryForList(sql, params, String.class);
    }

    /**
     * 查询用户的员工编号, 每行含 userId 与 empCode
     */
    public List<Map<String, Object>> queryEmpCode(List<String> userIds) {
        String sql = "select user_id userId, emp_code empCode from " + WorkflowUtils.getEmployeeOrgTable() + " where user_id in (:userIds)";
        Map<String, Object> params = new HashMap<>();
        params.put("userIds", userIds);
        // Each map's keys are the aliases userId and empCode; a user with several organisation
        // rows appears once per row.
        return namedParameterJdbcTemplate.queryForList(sql, params);
    }
}
