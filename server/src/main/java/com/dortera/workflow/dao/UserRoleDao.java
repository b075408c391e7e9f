/*
 * Stores links between users and roles in wf_user_role and finds users by role, binding single
 * values positionally and a role-id list through a named IN parameter.
 */
package com.dortera.workflow.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
@Slf4j
public class UserRoleDao {

    private final JdbcTemplate jdbcTemplate;

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Deletes all of the user's role rows; finding no matching rows is not an error.
     */
    public void delete(long userId) {
        String sql = "delete from wf_user_role where  userId = ?";
        jdbcTemplate.update(sql, userId);
    }

    public void add(long userId, long roleId) {
        String sql = "insert into wf_user_role(userId,roleId)values(?,?) ";
        jdbcTemplate.update(sql, userId, roleId);
    }

    public List<String> queryUserId(List<String> roleIds) {

        // Null or empty input returns null, not an empty list.
        if (CollectionUtils.isEmpty(roleIds)) {
            return null;
        }

        // Without distinct, a user holding two of the given roles is returned twice.
        String sql = "select userId from wf_user_role where roleId in (:roleIds) ";

        Map<String, Object> params = new HashMap<>();
        params.put("roleIds", roleIds);

        return namedParameterJdbcTemplate.queryForList(sql, params, String.class);
    }
}
