/*
 * Looks up users in the table whose name WorkflowUtils supplies, through the injected
 * JdbcTemplate: one method reads a user's first name, the other checks whether an id exists.
 */
package com.dortera.workflow.dao;

import com.dortera.workflow.utils.WorkflowUtils;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class UserDao {
    private static final Logger log = LoggerFactory.getLogger(UserDao.class);

    private final JdbcTemplate jdbcTemplate;

    /**
     * Returns the first_name column for the id. It returns null when anything fails, including no
     * matching row, since every exception is caught and only printed.
     */
    public String queryName(Long userId) {
        try {
            String sql = "select first_name from " + WorkflowUtils.getUserTable() + " where id=?";
            return jdbcTemplate.queryForObject(sql, String.class, userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * count(1) always returns one row, so unboxing count never meets null.
     */
    public boolean existUserId(String userId) {
        String sql = "select count(1) from " + WorkflowUtils.getUserTable() + " where id=?";
        Long count = jdbcTemplate.queryForObject(sql, Long.class, userId);
        return count > 0;
    }
}
