/*
 * Supplies selection options and user lookups by running plain SQL through JdbcTemplate:
 * categories and process definitions of the current tenant, enabled users filtered by tenant, and
 * a user's leaders. Tenant filtering comes from WorkflowUtils.getTenantId(), which is inlined into
 * the SQL text either by tenantIdSql or directly in getUsers. Rows are mapped by
 * BeanPropertyRowMapper, which matches column labels to bean properties; that is why the option
 * queries alias their columns as value and label.
 */
package com.dortera.workflow.dao;

import com.dortera.commons.utils.DBUtils;
import com.dortera.commons.utils.SpringUtils;
import com.dortera.workflow.domain.SelectOption;
import com.dortera.workflow.utils.WorkflowUtils;
import com.dortera.workflow.vo.UserVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class QueryDao {

    private static final Logger log = LoggerFactory.getLogger(QueryDao.class);
    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public QueryDao(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    public List<SelectOption> categorys() {
        // Aliasing id and name to value and label lets the row mapper fill SelectOption. No alias
        // is passed, so the tenant column stays unqualified.
        String sql = "select id value ,name label from wf_category where " + tenantIdSql(null);
        System.out.println(sql);
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper(SelectOption.class));
    }

    public List<SelectOption> procDefs() {
        // Here the tenant condition is qualified with the def alias, matching the table alias in
        // the from clause.
        String sql = "select def.key value , def.name label from wf_procDef def where " + tenantIdSql("def");
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper(SelectOption.class));
    }

    /**
     * 注意流程组件中枚举人员只支持 租户内人员。
     */
    public List<SelectOption> getUsers() {
        String sql = " select u.id  ,u.first_name firstname ,u.last_name lastname,u.username from " + WorkflowUtils.getUserTable() + " u ";
        // Without tenants, every enabled user is listed. With tenants, the tenant-user link table
        // is left-joined, so users with no link still appear as rows with a null sys_tenant_id.
        if (!SpringUtils.hasTenant()) {
            sql += "  where u.enabled=1 ";
        } else {
            String tenantId = WorkflowUtils.getTenantId();
            sql += " left join  " + WorkflowUtils.getTenantUserTable() + " t on u.id=t.sys_user_id where u.enabled=1 ";
            // Tenant id "0" selects users linked to no tenant; any other id is compared unquoted,
            // so tenant 12 gives t.sys_tenant_id = 12.
            if ("0".equals(tenantId)) {
                sql += " and  t.sys_tenant_id is null ";
            } else {
                sql += " and t.sys_tenant_id = " + tenantId;
            }
        }
        System.out.println(sql);
        List<UserVo> userVoList = jdbcTemplate.query(sql, new BeanPropertyRowMapper(UserVo.class));
        // An empty or null result yields a new empty list rather than null.
        if (CollectionUtils.isEmpty(userVoList)) {
            return new ArrayList<>();
        }
        return userVoList.stream().map(userVo -> userVo.getOption()).collect(Collectors.toList());
    }

    /***
     * 获取指定用户的上级
     */
    public List<String> queryLeaderUserId(String userId) {
        List<String> leaderUserIds = new ArrayList<>();
        // Each hierarchy table is queried only when DBUtils reports it with both needed columns,
        // so a schema lacking either table simply contributes nothing.
        Map<String, List<String>> tableColumn = DBUtils.getTableColumns();
        String org_employee = "org_employee";
        if (tableColumn.containsKey(org_employee) && tableColumn.get(org_employee).contains("report_to_id") && tableColumn.get(org_employee).contains("sys_user_id")) {
            // Finds the user's employee row, follows its report_to_id to the leader's row, and
            // returns the leader's user id. For example, user U whose employee row reports to
            // employee M yields M's sys_user_id.
            String sql = "select sys_user_id from org_employee where id in (select report_to_id from org_employee where sys_user_id=?) ";
            List<String> userIds = jdbcTemplate.queryForList(sql, String.class, userId);
            if (CollectionUtils.isNotEmpty(userIds)) {
                leaderUserIds.addAll(userIds);
            }
        }

        String org_emp = "org_emp";
        // Results from both tables are appended in order without removing duplicates; when neither
        // table is present, the list is empty.
        if (tableColumn.containsKey(org_emp) && tableColumn.get(org_emp).contains("report_to_id") && tableColumn.get(org_emp).contains("user_id")) {
            String sql = "select user_id from org_emp where id in (select report_to_id from org_emp where user_id=?) ";
            List<String> userIds = jdbcTemplate.queryForList(sql, String.class, userId);
            if (CollectionUtils.isNotEmpty(userIds)) {
                leaderUserIds.addAll(userIds);
            }
        }
        return leaderUserIds;
    }


    /**
     * A null delete_flag counts as not deleted, the same as 0.
     */
    private String deleteFlag() {
        return "(delete_flag = 0 or delete_flag is null)";
    }

    private String deleteFlag(String tableAlias) {
        return "(" + tableAlias + ".delete_flag = 0 or " + tableAlias + ".delete_flag is null)";
    }

    /**
     * 获取租户sql
     *
     * @param tableAlias 可以为空
     */
    private String tenantIdSql(String tableAlias) {
        // A blank alias gives an unqualified tenantId column; the trailing space lets callers
        // append more SQL.
        return (StringUtils.isBlank(tableAlias) ? "" : tableAlias + ".") + "tenantId='" + WorkflowUtils.getTenantId() + "' ";
    }
}
