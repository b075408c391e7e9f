/*
 * Builds option lists and lookups for the workflow UI by running SQL through the injected
 * JdbcTemplate, most of it scoped to the tenant id that WorkflowUtils reports. The category and
 * process-definition lists filter with the tenantIdSql fragment. The user list either keeps only
 * enabled users or joins the tenant-user link table, depending on whether tenants are enabled.
 * User labels merge name columns with extra names from a configured query. The leader lookup
 * checks the schema first and queries only employee tables that have the needed columns.
 */
package com.dortera.workflow.dao;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.dortera.commons.utils.DBUtils;
import com.dortera.commons.utils.SpringUtils;
import com.dortera.workflow.domain.SelectOption;
import com.dortera.workflow.utils.WorkflowUtils;
import com.dortera.workflow.vo.IdNameVo;
import com.dortera.workflow.vo.UserVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@RequiredArgsConstructor
public class QueryDao {

    private final JdbcTemplate jdbcTemplate;

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * The column aliases value and label let BeanPropertyRowMapper fill SelectOption, with id as
     * the value and name as the label, and tenantIdSql(null) adds an unqualified tenant condition.
     */
    public List<SelectOption> categorys() {
        String sql = "select id value ,name label from wf_category where " + tenantIdSql(null);
        System.out.println(sql);
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(SelectOption.class));
    }

    public List<SelectOption> procDefs() {
        // The def alias makes the tenant condition read def.tenantId, and each definition key
        // becomes an option value.
        String sql = "select def.key value , def.name label from wf_procDef def where " + tenantIdSql("def");
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(SelectOption.class));
    }

    /**
     * Returns one option per matching enabled user, with the user id as the value. When no user
     * matches it returns an empty list at once and the extra-name query never runs.
     */
    public List<SelectOption> getUsers() {
        String sql = " select u.id  ,u.first_name firstname ,u.last_name lastname,u.username from " + WorkflowUtils.getUserTable() + " u ";
        if (!SpringUtils.hasTenant()) {
            sql += "  where u.enabled= '1' ";
        } else {
            String tenantId = WorkflowUtils.getTenantId();
            sql += (" left join  " + WorkflowUtils.getTenantUserTable() + " t on u.id=t.sys_user_id " + " where u.enabled='1' ");
            // Tenant id "0" keeps users with no link row, whose t columns the left join leaves
            // null. Any other id keeps only users linked to that tenant.
            if ("0".equals(tenantId)) {
                sql += (" and  t.sys_tenant_id is null ");
            } else {
                sql += (" and t.sys_tenant_id = " + tenantId);
            }
        }
        System.out.println(sql);
        List<UserVo> userVoList = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(UserVo.class));
        if (CollectionUtils.isEmpty(userVoList)) {
            return new ArrayList<>();
        }
        // optional extra display names per user id, from a configured query
        Map<Long, String> userExtInfoMap = new HashMap<>();
        // The property holds a full SQL query whose id and name columns map onto IdNameVo. When it
        // is blank or unset, every label falls back to the username.
        String userInfoExtSql = SpringUtil.getProperty("workflow.userInfoExtSql");
        if (StrUtil.isNotBlank(userInfoExtSql)) {
            List<IdNameVo> idNameVos = jdbcTemplate.query(userInfoExtSql, new BeanPropertyRowMapper<>(IdNameVo.class));
            if (CollUtil.isNotEmpty(idNameVos)) {
                for (IdNameVo idNameVo : idNameVos) {
                    // A repeated id overwrites the earlier name, so the last row returned wins.
                    userExtInfoMap.put(idNameVo.getId(), idNameVo.getName());
                }
            }
        }

        List<SelectOption> options = new ArrayList<>();
        for (UserVo userVo : userVoList) {
            SelectOption option = new SelectOption();
            option.setValue(userVo.getId().toString());
            // The label is the first name, else the last name, else a fixed placeholder, then " -
            // ", then a non-blank extra name, else the username. For example, firstname "Ana", a
            // blank lastname, no extra entry and username "ana01" give "Ana - ana01".
            option.setLabel((StrUtil.isNotBlank(userVo.getFirstname()) ? userVo.getFirstname() : (StrUtil.isNotBlank(userVo.getLastname()) ? userVo.getLastname() : "没有配置姓名")) + " - " + (userExtInfoMap.containsKey(userVo.getId()) && StrUtil.isNotBlank(userExtInfoMap.get(userVo.getId())) ? userExtInfoMap.get(userVo.getId()) : userVo.getUsername()));
            options.add(option);
        }
        return options;
    }

    /**
     * Results from both tables are appended without removing duplicates, and the list is empty
     * when neither table qualifies.
     */
    public List<String> queryLeaderUserId(String userId) {
        List<String> leaderUserIds = new ArrayList<>();
        // only query the employee tables that exist with the needed columns
        Map<String, List<String>> tableColumn = DBUtils.getTableColumns();
        String org_employee = "org_employee";
        if (tableColumn.containsKey(org_employee) && tableColumn.get(org_employee).contains("report_to_id") && tableColumn.get(org_employee).contains("sys_user_id")) {
            // The subquery finds the report_to_id of the employee tied to userId, and the outer
            // query turns those employee ids back into user ids.
            String sql = "select sys_user_id from org_employee where id in (select report_to_id from org_employee where sys_user_id=?) ";
            List<String> userIds = jdbcTemplate.queryForList(sql, String.class, new Object[]{userId});
            if (CollectionUtils.isNotEmpty(userIds)) {
                leaderUserIds.addAll(userIds);
            }
        }

        String org_emp = "org_emp";
        if (tableColumn.containsKey(org_emp) && tableColumn.get(org_emp).contains("report_to_id") && tableColumn.get(org_emp).contains("user_id")) {
            String sql = "select user_id from org_emp where id in (select report_to_id from org_emp where user_id=?) ";
            List<String> userIds = jdbcTemplate.queryForList(sql, String.class, new Object[]{userId});
            if (CollectionUtils.isNotEmpty(userIds)) {
                leaderUserIds.addAll(userIds);
            }
        }
        return leaderUserIds;
    }

    private String deleteFlag() {
        return "(delete_flag = 0 or delete_flag is null)";
    }

    /**
     * Qualifies each column with the alias, so alias u gives (u.delete_flag = 0 or u.delete_flag
     * is null).
     */
    private String deleteFlag(String tableAlias) {
        return "(" + tableAlias + ".delete_flag = 0 or " + tableAlias + ".delete_flag is null)";
    }

    /**
     * With tenant id 7, a null or blank alias gives tenantId='7' and "def" gives def.tenantId='7'.
     */
    private String tenantIdSql(String tableAlias) {
        return (StringUtils.isBlank(tableAlias) ? "" : tableAlias + ".") + "tenantId='" + WorkflowUtils.getTenantId() + "' ";
    }

}
