package com.dortera.workflow.dao;

import com.dortera.commons.db.Where;
import com.dortera.workflow.controller.TaskInstQuery;
import com.dortera.workflow.utils.WorkflowUtils;
import com.dortera.workflow.vo.TaskInst;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@RequiredArgsConstructor
public class TaskInstDao {

    private final JdbcTemplate jdbcTemplate;

    public List<TaskInst> queryList(TaskInstQuery query) {

        Where where = query.getWhere();

        // Placeholders in where.getSql() are bound positionally from where.getValues(). The
        // fragment and the value list must stay in the same order. Rows come back oldest start
        // time first.
        String sql = "select task.ID_ taskId,task.Name_ taskName," + WorkflowUtils.taskLeaderSql("taskLeaders") + "," + WorkflowUtils.taskHandlerSql("taskHandler") + ",task.START_TIME_ startTime," +
                "task.END_TIME_ endTime,task.DURATION_ duration," +
                "   pd.NAME_ procDefName, " +
                "   pd.KEY_ procDefKey, " +
                "   pi.PROC_INST_ID_  processInstanceId, " +
                "  pi.BUSINESS_KEY_ businessKey" +
                "  from ACT_HI_TASKINST task  " +
                "inner join ACT_HI_PROCINST pi on task.PROC_INST_ID_=pi.ID_  " +
                "inner join ACT_RE_PROCDEF pd on pi.PROC_DEF_ID_=pd.ID_ " +
                " where " + where.getSql() +
                " order by task.START_TIME_ asc";


        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TaskInst.class), where.getValues().toArray());
    }
}
