/*
 * Lists and stores per-user delegation (agent) settings kept in wf_agent. queryList and queryCount
 * page over wf_procDef, so each process definition appears whether or not the current user has
 * agents set for it. save does an update and, when no row matched, an insert, keyed by userId and
 * procDefKey. The insert SQL is chosen by database type from SpringUtils, and queryList embeds the
 * user id as a literal built by quoteLiteral.
 */
package com.dortera.workflow.dao;

import cn.hutool.core.util.IdUtil;

import com.dortera.commons.db.BaseDao;
import com.dortera.commons.utils.SpringUtils;
import com.dortera.workflow.controller.AgentQuery;
import com.dortera.workflow.domain.AgentPayload;
import com.dortera.workflow.entity.Agent;
import com.dortera.workflow.exception.WorkflowException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class AgentDao extends BaseDao<Agent> {

    private static final Logger log = LoggerFactory.getLogger(AgentDao.class);
    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public AgentDao(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    public List<Agent> queryList(AgentQuery query) {
        // Each subquery pulls one column of the current user's wf_agent row for the outer
        // definition, correlated on key and tenant. Definitions with no such row get null
        // agentUserIds, startTime and endTime. The #QUERY_WHERE_SQL# marker and query are handed
        // to BaseDao.queryList.
        String whereSql = " where a.userId=" + quoteLiteral(query.getCurrentUserId()) + " and a.procDefKey=pd.key and a.tenantId=pd.tenantId ";
        String sql = "select " +
                "    pd.key procDefKey " +
                "    ,pd.name procDefName" +
                "    ,(select a.agentUserIds from wf_agent a " + whereSql + " ) agentUserIds" +
                "    ,(select a.startTime from wf_agent a " + whereSql + " ) startTime" +
                "    ,(select a.endTime from wf_agent a " + whereSql + "  ) endTime " +
                "from wf_procDef pd " +
                "where #QUERY_WHERE_SQL#";
        return super.queryList(sql, query, Agent.class);
    }

    public long queryCount(AgentQuery query) {
        // Counts process definitions using the same marker, matching the rows queryList returns
        // rather than wf_agent rows.
        String sql = "select  count(1) from wf_procDef pd where #QUERY_WHERE_SQL#";
        return super.queryCount(sql, query);
    }

    /**
     * Renders any value as a single-quoted SQL literal. String.valueOf turns null into the text
     * null, single quotes are doubled, and on MySQL backslashes are doubled first. Example: O'Neil
     * becomes 'O''Neil', and a\b on MySQL becomes 'a\\b'.
     */
    private String quoteLiteral(Object value) {
        String text = String.valueOf(value);
        switch (SpringUtils.getDBType()) {
            case MySQL:
                text = text.replace("\\", "\\\\");
                break;
            default:
                break;
        }
        return "'" + text.replace("'", "''") + "'";
    }

    public void save(AgentPayload agentPayload) {
        String agentUserIds = null;
        // A null or empty list leaves agentUserIds null, which clears the column on update; a list
        // [3, 7] is stored as 3,7.
        if (CollectionUtils.isNotEmpty(agentPayload.getAgentUserIds())) {
            agentUserIds = StringUtils.join(agentPayload.getAgentUserIds(), ",");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("tenantId", agentPayload.getTenantId());
        params.put("userId", agentPayload.getUserId());
        params.put("procDefKey", agentPayload.getProcDefKey());
        params.put("agentUserIds", agentUserIds);
        params.put("startTime", agentPayload.getStartTime());
        params.put("endTime", agentPayload.getEndTime());
        // The update matches on userId and procDefKey only; tenantId is written only when a row is
        // inserted.
        String sql = "update wf_agent set agentUserIds=:agentUserIds,startTime=:startTime,endTime=:endTime  where  userId=:userId and procDefKey=:procDefKey";
        int row = namedParameterJdbcTemplate.update(sql, params);
        // Zero updated rows means no setting exists yet, so an insert follows using the same
        // parameter map.
        if (row == 0) {
            switch (SpringUtils.getDBType()) {
                case MySQL:
                    sql = "insert into wf_agent (tenantId,userId,procDefKey,agentUserIds,startTime,endTime) values (:tenantId,:userId,:procDefKey,:agentUserIds,:startTime,:endTime)";
                    break;
                case ORACLE:
                    // The Oracle branch supplies its own snowflake id and the MySQL insert leaves
                    // id out; any other database type throws WorkflowException instead of
                    // inserting.
                    params.put("id", IdUtil.getSnowflakeNextId());
                    sql = "insert into wf_agent (id,tenantId,userId,procDefKey,agentUserIds,startTime,endTime) values (:id,:tenantId,:userId,:procDefKey,:agentUserIds,:startTime,:endTime)";
                    break;
                default:
                    throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
            }
            namedParameterJdbcTemplate.update(sql, params);
        }
    }
}
