/*
 * Reads process instances for the current tenant by building SQL over the engine's history,
 * definition and runtime tables joined to the wf_procInst and wf_procdef tables, and reads or
 * writes the status stored in wf_procInst. queryList and queryCount share the same joins, tenant
 * conditions and whereSql filters, so a page of rows and its total agree. Both leave a
 * #QUERY_WHERE_SQL# marker in the SQL text, which the inherited BaseDao methods receive along with
 * the query. Dialect-specific select columns come from a switch on SpringUtils.getDBType(), where
 * only MySQL and Oracle are handled and any other type throws WorkflowException.
 */
package com.dortera.workflow.dao;

import com.dortera.commons.db.BaseDao;
import com.dortera.commons.utils.SpringUtils;
import com.dortera.workflow.controller.ProcInstQuery;
import com.dortera.workflow.domain.ProcInstVo;
import com.dortera.workflow.entity.ProcInst;
import com.dortera.workflow.enums.ProcInstStatus;
import com.dortera.workflow.exception.WorkflowException;
import com.dortera.workflow.utils.WorkflowUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ProcInstDao extends BaseDao<ProcInst> {

    private static final Logger log = LoggerFactory.getLogger(ProcInstDao.class);
    /**
     * Used directly by queryStatus and updateStatus; the list and count queries go through the
     * inherited BaseDao methods instead.
     */
    private final JdbcTemplate jdbcTemplate;

    public ProcInstDao(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 查询流程实例。
     */
    public List<ProcInstVo> queryList(ProcInstQuery query) {
        // The tenant id is read once and inlined into four tenant conditions below, one for each
        // joined table.
        String tenantId = WorkflowUtils.getTenantId();
        String sql = "select " +
                "   pi.ID_ id, " +
                "  (SELECT first_name from " + WorkflowUtils.getUserTable() + " where id = pi.START_USER_ID_) startUser, " +
                "  pi.BUSINESS_KEY_ businessKey, " +
                "   pi.START_TIME_ startTime, " +
                "   pi.END_TIME_ endTime, " +
                "   pi.DURATION_ duration, " +
                "   wpi.procInstName procInstName, " +
                "   wpi.status status, " +
                "   pd.NAME_ procDefName , " +
                "  pd.KEY_ procDefKey , ";
        // MySQL can select a comparison directly as 0 or 1, but Oracle cannot select a boolean
        // expression, so its branch wraps each test in case when ... then 1 else 0 end. A
        // SUSPENSION_STATE_ of 2 on any execution marks the instance as suspended.
        switch (SpringUtils.getDBType()) {
            case MySQL:
                sql += "  (select count(1) from ACT_RU_EXECUTION e where e.PROC_INST_ID_=pi.ID_  and e.SUSPENSION_STATE_=2 )>0 isSuspended,";
                sql += "  (" + lackTaskAssigneeSql(true) + ") lackTaskAssigneeCount,";
                break;
            case ORACLE:
                sql += "  (case when (SELECT " +
                        " count( 1 ) " +
                        "FROM " +
                        " ACT_RU_EXECUTION e " +
                        "WHERE " +
                        " e.PROC_INST_ID_ = pi.ID_ " +
                        " AND e.SUSPENSION_STATE_ = 2 " +
                        ") > 0 then 1 else 0 end) isSuspended,";
                sql += "  (" + lackTaskAssigneeSql(true) + ") lackTaskAssigneeCount,";
                break;
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
        // Because wpi.tenantId and wpd.tenantId are tested in the where clause, rows with no
        // matching wf_procInst or wf_procdef row are filtered out even though those tables are
        // left-joined.
        sql += " wpd.categoryId  " +
                "from ACT_HI_PROCINST pi  " +
                "inner join ACT_RE_PROCDEF pd on pd.ID_=pi.PROC_DEF_ID_  " +
                "left join wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_  " +
                "left join wf_procdef wpd on pd.KEY_ = wpd.key " +
                "where pi.TENANT_ID_='" + tenantId + "' " +
                "and pd.TENANT_ID_='" + tenantId + "' " +
                "and wpi.tenantId='" + tenantId + "' " +
                "and wpd.tenantId='" + tenantId + "'" + whereSql(query) +
                " and #QUERY_WHERE_SQL# " +
                "order by pi.START_TIME_ desc ";
        // Hands the finished SQL and the query to BaseDao.queryList, which maps the rows to
        // ProcInstVo.
        return super.queryList(sql, query, ProcInstVo.class);
    }

    public long queryCount(ProcInstQuery query) {
        String tenantId = WorkflowUtils.getTenantId();
        // Must keep the same joins and filters as queryList, or the total would not match the
        // listed rows.
        String sql = "select count(1) " +
                " from ACT_HI_PROCINST pi " +
                " inner join ACT_RE_PROCDEF pd on pd.ID_=pi.PROC_DEF_ID_" +
                " left join wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_" +
                " LEFT JOIN wf_procdef wpd on pd.KEY_ = wpd.key " +
                "where pi.TENANT_ID_='" + tenantId + "' and pd.TENANT_ID_='" + tenantId + "' and wpi.tenantId='" + tenantId + "' and wpd.tenantId='" + tenantId + "'" + whereSql(query) + " and #QUERY_WHERE_SQL#";
        System.out.println("++++++++" + sql);
        return super.queryCount(sql, query);
    }


    /**
     * Builds the optional extra filters, each starting with "and". With no exception flag and no
     * suspended state it returns an empty string, leaving only the tenant conditions.
     */
    private String whereSql(ProcInstQuery query) {
        List<String> sqls = new ArrayList<>();

        if (query.getException() != null) {
            // A value of true keeps unfinished instances (END_TIME_ null) that have at least one
            // task lacking a handler; false keeps instances, finished or not, that have no such
            // task.
            if (query.getException()) {
                sqls.add(" and pi.END_TIME_ is null and  " + lackTaskAssigneeWhereSql(query.getException()));
            } else {
                sqls.add(" and " + lackTaskAssigneeWhereSql(query.getException()));
            }
        }
        // Only the exact value "suspended" adds a filter; any other suspensionState, including
        // null, adds nothing.
        if ("suspended".equals(query.getSuspensionState())) {
            sqls.add(" and (select count(1) from ACT_RU_EXECUTION e where e.PROC_INST_ID_=pi.ID_  and e.SUSPENSION_STATE_=2 )>0");
        }
        return StringUtils.join(sqls, " ");
    }

    /**
     * Counts the instance's running tasks that have no assignee or candidate identity link, then
     * compares that count with 0. For example, an instance with two running tasks where only one
     * has an assignee link gives a count of 1, so ">0" holds for isException true and "=0" fails
     * for false. Relies on the outer query aliasing the process instance as pi.
     */
    private String lackTaskAssigneeWhereSql(boolean isException) {
        return " (" +
                "    select " +
                "       count(1) " +
                "    from ACT_RU_TASK task " +
                "     where " +
                "           task.PROC_INST_ID_=pi.PROC_INST_ID_ " +
                "            and " +
                "           ( " +
                "              select count(1) " +
                "               from ACT_HI_IDENTITYLINK link " +
                "               where " +
                "                   link.TASK_ID_=task.ID_ " +
                "                   and " +
                "                   link.TYPE_ in ('assignee','candidate') " +
                "                              " +
                "                   )=0 " +
                ")" + (isException ? ">0" : "=0");
    }

    /**
     * Turns the comparison into a selectable 0/1 value for each dialect. queryList always passes
     * true, so the column is 1 when some task lacks a handler.
     */
    private String lackTaskAssigneeSql(boolean isException) {
        String sql = lackTaskAssigneeWhereSql(isException);
        switch (SpringUtils.getDBType()) {
            case MySQL:
                return sql;
            case ORACLE:
                return " (case when (" + sql + ") then 1 else 0 end) ";
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
    }


    /**
     * 查询流程实例的状态
     */
    public ProcInstStatus queryStatus(String procInstId) {
        try {
            String sql = "select status from wf_procInst where procInstId=? ";
            // queryForObject throws if no row or more than one row matches, and valueOf throws for
            // a null or unknown status text; every such failure is caught and reported as null.
            String status = jdbcTemplate.queryForObject(sql, String.class, procInstId);
            return ProcInstStatus.valueOf(status);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 更新流程实例的状态
     */
    public void updateStatus(String procInstId, ProcInstStatus status) {
        String sql = "update wf_procInst set status=? where procInstId=?";
        // Stores the enum constant's name, which queryStatus reads back with valueOf. A null
        // status throws before the update runs, and an unknown procInstId updates no rows without
        // raising an error.
        jdbcTemplate.update(sql, status.name(), procInstId);
    }
}
