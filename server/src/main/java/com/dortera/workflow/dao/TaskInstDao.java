/*
 * Reads task rows straight from the engine tables with JdbcTemplate and maps them to beans by
 * column alias through BeanPropertyRowMapper. queryList lists historic tasks, finished or not,
 * that match the query's own Where. queryTodoTask lists running tasks together with who should
 * handle each one.
 */
package com.dortera.workflow.dao;

import com.dortera.commons.db.Where;
import com.dortera.commons.utils.SqlUtils;
import com.dortera.workflow.controller.TaskInstQuery;
import com.dortera.workflow.utils.WorkflowUtils;
import com.dortera.workflow.vo.TaskInst;
import com.dortera.workflow.vo.TodoTaskInfoVo;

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

    /**
     * taskLeaders and taskHandler are SQL pieces from WorkflowUtils under the given aliases, so
     * BeanPropertyRowMapper fills the TaskInst properties of those names.
     */
    public List<TaskInst> queryList(TaskInstQuery query) {

        // The Where comes from the query object itself rather than a #QUERY_WHERE_SQL#
        // placeholder, and no paging is applied here.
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

    /**
     * 所有待办任务及其处理人(有assignee取assignee, 否则取候选人, 逗号分隔)
     */
    public List<TodoTaskInfoVo> queryTodoTask() {
        // Reads ACT_RU_TASK, so only running tasks appear, and no tenant condition is applied, so
        // they come from every tenant. A null assignee falls back to the aggregated assignee and
        // candidate user ids, and a task with neither gets null. procInstName is null when
        // wf_procInst has no row for the instance.
        String sql = "select task.ID_ taskId, task.CREATE_TIME_ createTime, task.PROC_DEF_ID_ procDefId," +
                " coalesce(task.ASSIGNEE_, (select " + SqlUtils.GROUP_CONCAT("link.USER_ID_") + " from ACT_RU_IDENTITYLINK link" +
                "   where link.TASK_ID_ = task.ID_ and link.TYPE_ in ('assignee','candidate'))) taskAssignees," +
                " pi.START_USER_ID_ startUserId, wpi.procInstName procInstName, pi.BUSINESS_KEY_ businessKey" +
                " from ACT_RU_TASK task" +
                " inner join ACT_HI_PROCINST pi on pi.ID_ = task.PROC_INST_ID_" +
                " left join wf_procInst wpi on wpi.procInstId = pi.PROC_INST_ID_" +
                " order by task.CREATE_TIME_ asc";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TodoTaskInfoVo.class));
    }
}
