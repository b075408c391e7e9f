/*
 * Lists task history rows joined to their process instance and definition, filtered by the Where
 * object that TaskInstQuery provides and ordered from the oldest start time. The Where object
 * supplies both the SQL fragment and its bound values, and rows are mapped to TaskInst by column
 * label.
 */
package com.dortera.workflow.dao;

import com.dortera.commons.db.Where;
import com.dortera.workflow.controller.TaskInstQuery;
import com.dortera.workflow.utils.WorkflowUtils;
import com.dortera.workflow.vo.TaskInst;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class TaskInstDao {
    private static final Logger log = LoggerFactory.getLogger(TaskInstDao.class);
    private final JdbcTemplate jdbcTemplate;

    public TaskInstDao(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public List<TaskInst> queryList(TaskInstQuery query) {
        Where where = query.getWhere();
        // The leader and handler columns come from SQL expressions that WorkflowUtils builds for
        // the aliases taskLeaders and taskHandler.
        String sql = "select" +
                " task.ID_ taskId," +
                "task.Name_ taskName," +
                WorkflowUtils.taskLeaderSql("taskLeaders") + "," +
                WorkflowUtils.taskHandlerSql("taskHandler") + "," +
                "task.START_TIME_ startTime," +
                "task.END_TIME_ endTime," +
                "task.DURATION_ duration," +
                "   pd.NAME_ procDefName, " +
                "   pd.KEY_ procDefKey, " +
                "   pi.PROC_INST_ID_  processInstanceId," +
                "  pi.BUSINESS_KEY_ businessKey " +
                " from ACT_HI_TASKINST task " +
                " inner join ACT_HI_PROCINST pi on task.PROC_INST_ID_=pi.ID_ " +
                " inner join ACT_RE_PROCDEF pd on pi.PROC_DEF_ID_=pd.ID_ " +
                " where " + where.getSql() +
                " order by task.START_TIME_ asc";
        // The values array must line up with the placeholders in where.getSql(), one value per
        // "?", in the same order.
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper(TaskInst.class), where.getValues().toArray());
    }
}
