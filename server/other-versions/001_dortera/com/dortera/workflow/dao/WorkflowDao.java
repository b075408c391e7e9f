/*
 * Holds the hand-written SQL behind the workflow task and process lists, reading the process
 * engine's ACT_ tables joined with the wf_ tables and the configured user table. Each list method
 * is paired with a count method that builds the same FROM and WHERE text, so totals match pages.
 * taskParams and getStatusSql with getStatusValues supply the shared filters, and the list methods
 * then add sort and paging through SqlUtils. The current user comes from JwtUtils and the tenant
 * from WorkflowUtils. Dialect fragments are picked per call for MySQL and Oracle, and any other
 * database type raises WorkflowException.
 */
package com.dortera.workflow.dao;

import cn.hutool.core.collection.CollectionUtil;

import com.dortera.commons.db.Where;
import com.dortera.commons.utils.JwtUtils;
import com.dortera.commons.utils.SpringUtils;
import com.dortera.commons.utils.SqlUtils;
import com.dortera.workflow.CommentInfo;
import com.dortera.workflow.TaskInfo;
import com.dortera.workflow.controller.WorkflowProcQuery;
import com.dortera.workflow.controller.WorkflowTaskQuery;
import com.dortera.workflow.domain.ActInst;
import com.dortera.workflow.domain.Comment;
import com.dortera.workflow.domain.ProcessDefinitionHistory;
import com.dortera.workflow.domain.TodoTaskNode;
import com.dortera.workflow.domain.search.MyCompletedTaskSearch;
import com.dortera.workflow.domain.search.MyTodoTaskSearch;
import com.dortera.workflow.enums.ActionType;
import com.dortera.workflow.exception.WorkflowException;
import com.dortera.workflow.utils.CollUtils;
import com.dortera.workflow.utils.WorkflowUtils;
import com.dortera.workflow.vo.BackNode;
import com.dortera.workflow.vo.MyCreateProcess;
import com.dortera.workflow.vo.MyParticipateProcess;
import com.dortera.workflow.vo.PreNode;
import com.dortera.workflow.vo.RunTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * workflow sql DAO
 */
@Repository
public class WorkflowDao {
  private static final Logger log = LoggerFactory.getLogger(WorkflowDao.class);

  /**
   * Queries with positional ? go through jdbcTemplate. Queries with :name parameters use the named
   * template, which also expands list values into one placeholder per element.
   */
  private final JdbcTemplate jdbcTemplate;
  private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

  /**
   * Returns one row per deployed version of the key in the current tenant, newest version first.
   * Each row carries a suspension flag and counts of running, finished and all instances of that
   * version, so versions 3, 2 and 1 come back in that order.
   */
  public List<ProcessDefinitionHistory> processDefinitionHistory(String processDefinitionKey) {
    String tenantId = WorkflowUtils.getTenantId();
    String sql =
        "select "
            + "   pd.ID_ id,"
            + "   pd.KEY_ procDefKey,"
            + "   pd.VERSION_ version, ";
    // Only the suspension expression differs by database: MySQL uses if(), and Oracle uses a case
    // that yields 1 or 0. Any other type throws before the query runs.
    switch (SpringUtils.getDBType()) {
      case MySQL:
        // 中止状态,1->激活   2->中止
        sql += "   if(pd.SUSPENSION_STATE_=2,true,false) isSuspended,";
        break;
      case ORACLE:
        sql += " (case when pd.SUSPENSION_STATE_=2 then 1 else 0 end) isSuspended, ";
        break;
      default:
        throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
    }
    // 正在运行、已完成的流程实例数量及流程实例总数量
    sql +=
      "   (select count(1) from ACT_HI_PROCINST where PROC_DEF_ID_ like pd.ID_ and END_TIME_ is null) runingProcInst,"
        + "    (select count(1) from ACT_HI_PROCINST where PROC_DEF_ID_ like pd.ID_ and END_TIME_ is not null) endProcInst,"
        + "    (select count(1) from ACT_HI_PROCINST where PROC_DEF_ID_ like pd.ID_ ) totalProcInst"
        + " from ACT_RE_PROCDEF pd where pd.KEY_=? and pd.TENANT_ID_=? order by pd.VERSION_ desc ";
    // Arguments bind in text order: the key for pd.KEY_, then the tenant for pd.TENANT_ID_. The
    // instance counts split on END_TIME_, so running plus finished equals total.
    return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ProcessDefinitionHistory.class), new Object[] {processDefinitionKey, tenantId});
  }

  /**
   * Appends optional AND filters to sql and puts their values into params, skipping any blank or
   * empty filter. The caller must run the returned text with the same map. Like filters are
   * wrapped in percent signs, so businessKey A12 binds %A12%.
   */
  private String taskParams(String sql, WorkflowTaskQuery query, Map<String, Object> params) {
    if (StringUtils.isNotBlank(query.getBusinessKey())) {
      sql += " and pi.BUSINESS_KEY_ like :businessKey";
      params.put("businessKey", "%" + query.getBusinessKey() + "%");
    }
    if (CollectionUtils.isNotEmpty(query.getProcDefKeys())) {
      // procDefKeys is bound as a list, which the named template expands into one placeholder per
      // key.
      sql += " and pd.KEY_ in (:procDefKeys)";
      params.put("procDefKeys", query.getProcDefKeys());
    }
    if (StringUtils.isNotBlank(query.getProcInstName())) {
      sql += " and wpi.procInstName like :procInstName";
      params.put("procInstName", "%" + query.getProcInstName() + "%");
    }
    if (StringUtils.isNotBlank(query.getStartUserId())) {
      sql += " and pi.START_USER_ID_ = :startUserId";
      params.put("startUserId", query.getStartUserId());
    }
    if (StringUtils.isNotBlank(query.getStartUserName())) {
      // A starter-name filter matches start user ids whose first_name contains the text, through a
      // subquery on the configured user table.
      sql +=
          " and pi.START_USER_ID_ in  (select id from "
              + WorkflowUtils.getUserTable()
              + " where first_name like :startUserName ) ";
      params.put("startUserName", "%" + query.getStartUserName() + "%");
    }

    return sql;
  }

  private String procQueryParams(String sql, WorkflowProcQuery query, Map<String, Object> params) {

    return null;
  }

  /*************************************************************   *我的待办任务 */

  public List<MyTodoTaskSearch> myTodoTask(WorkflowTaskQuery query) {
    // Lists running tasks matched for the current user by isTaskHandlerSql or isTaskAgentSql,
    // joined with the instance, the definition and the optional wf_procInst row. The agent check
    // gets a ready-made literal pattern that wraps the id in commas and percent signs, so user 42
    // gives '%,42,%'.
    String currentUserId = JwtUtils.getUserId();

    String sql =
        "select "
            + "   task.ID_ taskId,"
            + "   task.NAME_ taskName, "
            + WorkflowUtils.taskLeaderSql("taskLeaders")
            + ","
            + WorkflowUtils.taskHandlerSql("taskHandler")
            + ",  (SELECT first_name from "
            + WorkflowUtils.getUserTable()
            + " where id = pi.START_USER_ID_) startUser, "
            + "  pd.KEY_ procDefKey, "
            + "   pi.ID_ processInstanceId, "
            + "   pi.BUSINESS_KEY_ businessKey, "
            + "   pi.START_TIME_ startTime, "
            + "   pi.END_TIME_ endTime, "
            + "   wpi.procInstName procInstName, "
            + "   wpi.status status"
            + " from "
            + " ACT_RU_TASK task"
            + " inner join "
            + " ACT_HI_PROCINST pi "
            + "    on pi.ID_=task.PROC_INST_ID_"
            + " inner join "
            + " ACT_RE_PROCDEF pd "
            + "     on pd.ID_=task.PROC_DEF_ID_"
            + " left "
            + " join "
            + " wf_procInst wpi"
            + "       on wpi.procInstId=pi.PROC_INST_ID_"
            + " where ("
            + WorkflowUtils.isTaskHandlerSql(currentUserId)
            + " or "
            + WorkflowUtils.isTaskAgentSql("'%," + currentUserId + ",%'")
            + ") ";
    Map<String, Object> params = new HashMap<>();
    sql = taskParams(sql, query, params);
    // The default sort is written back into query so that getSortSql, called next, sees it. The
    // sort is added before SqlUtils.handPage wraps the text for paging.
    if (StringUtils.isBlank(query.getSort())) {
      query.setSort("startTime DESC");
    }
    sql += query.getSortSql();
    sql = SqlUtils.handPage(sql, query);
    return namedParameterJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<>(MyTodoTaskSearch.class));
  }

  public long myTodoTaskCount(WorkflowTaskQuery query) {
    // Repeats myTodoTask's joins and its taskParams filters without sort or paging, so the total
    // matches the listed rows.
    String currentUserId = JwtUtils.getUserId();

    String sql =
        "select count(1) from "
            + " ACT_RU_TASK task"
            + " inner join "
            + " ACT_HI_PROCINST pi "
            + "    on pi.ID_=task.PROC_INST_ID_"
            + " inner join "
            + " ACT_RE_PROCDEF pd "
            + "     on pd.ID_=task.PROC_DEF_ID_"
            + " left "
            + " join "
            + " wf_procInst wpi"
            + "       on wpi.procInstId=pi.PROC_INST_ID_"
            + " where ("
            + WorkflowUtils.isTaskHandlerSql(currentUserId)
            + " or "
            + WorkflowUtils.isTaskAgentSql("'%," + currentUserId + ",%'")
            + ") ";
    Map<String, Object> params = new HashMap<>();
    sql = taskParams(sql, query, params);
    return namedParameterJdbcTemplate.queryForObject(sql, params, Long.class);
  }

  /********************************************************************************* *我已完成 */

  public List<MyCompletedTaskSearch> myCompletedTask(WorkflowTaskQuery query) {
    // Gives one row per finished history task assigned to the current user, so an instance appears
    // once for each task the user completed. The default order is newest end time first.
    String currentUserId = JwtUtils.getUserId();

    String sql =
        "select "
            + "   pd.KEY_  procDefKey ,"
            + "  pi.ID_ processInstanceId, "
            + " (SELECT first_name from "
            + WorkflowUtils.getUserTable()
            + " where id = pi.START_USER_ID_) startUser, "
            + "  pi.BUSINESS_KEY_ businessKey, "
            + "   wpi.procInstName procInstName , "
            + "  wpi.status status , "
            + "  task.ID_ taskId, "
            + "   task.NAME_ taskName, "
            + "   task.START_TIME_ startTime, "
            + "   task.END_TIME_ endTime, "
            + WorkflowUtils.taskLeaderSql("taskLeaders")
            + ","
            + WorkflowUtils.taskHandlerSql("taskHandler")
            + "from "
            + " ACT_HI_TASKINST task inner join "
            + " ACT_HI_PROCINST pi on pi.ID_=task.PROC_INST_ID_ "
            + " left join "
            + " wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_ "
            + " inner join "
            + " ACT_RE_PROCDEF pd on pd.ID_=task.PROC_DEF_ID_ "
            + " where "
            + " task.ASSIGNEE_= '"
            + currentUserId
            + "'"
            + " and task.END_TIME_ is not null";
    Map<String, Object> params = new HashMap<>();
    sql = taskParams(sql, query, params);
    if (StringUtils.isBlank(query.getSort())) {
      query.setSort("endTime DESC");
    }
    sql += query.getSortSql();
    sql = SqlUtils.handPage(sql, query);
    return namedParameterJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<>(MyCompletedTaskSearch.class));
  }

  public long myCompletedTaskCount(WorkflowTaskQuery query) {
    // Count counterpart of myCompletedTask, with the same joins and filters.
    String currentUserId = JwtUtils.getUserId();
    String sql =
        "select "
            + " count(1)"
            + " from "
            + " ACT_HI_TASKINST task inner join "
            + " ACT_HI_PROCINST pi on pi.ID_=task.PROC_INST_ID_ "
            + " left join "
            + " wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_ "
            + " inner join "
            + " ACT_RE_PROCDEF pd on pd.ID_=task.PROC_DEF_ID_ "
            + " where "
            + " task.ASSIGNEE_= '"
            + currentUserId
            + "'"
            + " and task.END_TIME_ is not null";
    Map<String, Object> params = new HashMap<>();
    sql = taskParams(sql, query, params);
    return namedParameterJdbcTemplate.queryForObject(sql, params, Long.class);
  }

  /********************************************************************************* *我创建的流程 */
  private String getStatusSql(WorkflowProcQuery query) {
    // Builds one ? per usable status, or no clause when there is none. Example: statuses [A, ' B
    // ', ''] give ' and wpi.status in ( ?,?)', matching the two values from getStatusValues.
    List<String> values = getStatusValues(query);
    if (CollectionUtils.isEmpty(values)) {
      return "";
    }
    return " and wpi.status in ( " + StringUtils.repeat("?", ",", values.size()) + ")";
  }

  private List<String> getStatusValues(WorkflowProcQuery query) {
    // Trims each status and drops null or blank ones; a null or empty list gives an empty list.
    // Both helpers read the same list, so the number of placeholders equals the number of values.
    List<String> statusList = query.getStatusList();
    List<String> values = new ArrayList<>();
    if (CollectionUtils.isEmpty(statusList)) {
      return values;
    }
    for (String status : statusList) {
      if (StringUtils.isNotBlank(status)) {
        values.add(status.trim());
      }
    }
    return values;
  }

  /** 获取我创建的流程 */
  public List<MyCreateProcess> myCreateProcess(WorkflowProcQuery query) {
    // Lists instances started by the current user. The Where from query supplies extra conditions
    // and values, placed after the status clause.
    Where where = query.getWhere();

    if (StringUtils.isBlank(query.getSort())) {
      query.setSort("startTime DESC");
    }
    String sql =
        "select "
            + "  pd.KEY_  procDefKey ,"
            + " pi.PROC_INST_ID_ processInstanceId , "
            + "  pi.BUSINESS_KEY_ businessKey, "
            + "   pi.START_TIME_ startTime, "
            + "   pi.END_TIME_ endTime, "
            + "  (SELECT first_name from "
            + WorkflowUtils.getUserTable()
            + " where id = pi.START_USER_ID_) startUser, "
            + "  wpi.procInstName procInstName , "
            + "  wpi.status status"
            + " from "
            + " ACT_HI_PROCINST pi inner join "
            + " ACT_RE_PROCDEF pd on pd.ID_=pi.PROC_DEF_ID_ "
            + " left join "
            + " wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_ "
            + " where "
            + " pi.START_USER_ID_=?"
            + getStatusSql(query)
            + " and "
            + where.getSql()
            + query.getSortSql();
    // 分页
    sql = SqlUtils.handPage(sql, query);
    List<Object> values = where.getValues();
    // Values must follow placeholder order: first the starter id, then the statuses, then the
    // Where values. addAll(0) followed by add(0) builds that order in place, so Where [x] with
    // statuses [A, B] gives [userId, A, B, x].
    values.addAll(0, getStatusValues(query));
    values.add(0, JwtUtils.getUserId());
    List<MyCreateProcess> myCreateProcesses =
        jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(MyCreateProcess.class), values.toArray());
    //    查询流程对应的跟任务负责人员
    if (CollectionUtils.isNotEmpty(myCreateProcesses)) {
      // Indexes rows by instance id after dropping blank ids; Collectors.toMap throws
      // IllegalStateException if two rows share an id.
      Map<String, MyCreateProcess> myCreateProcessMap =
        myCreateProcesses.stream()
            .filter(myCreateProcess -> StringUtils.isNotBlank(myCreateProcess.getProcessInstanceId()))
            .collect(Collectors.toMap(MyCreateProcess::getProcessInstanceId, Function.identity()));
      // currentTaskInfos returns an entry only for ids passed in, and for every one of them, so
      // the lookup below finds its row each time. Instances with no running task get an empty
      // TaskInfo and therefore null taskLeaders.
      Map<String, com.dortera.workflow.TaskInfo> taskInfoMap =
          currentTaskInfos(CollUtils.toHashSet(myCreateProcessMap.keySet()));
      taskInfoMap.forEach(
          (key, value) -> {
            MyCreateProcess myCreateProcess = myCreateProcessMap.get(key);
            myCreateProcess.setTaskLeaders(value.getTaskLeaders());
          });
    }
    return myCreateProcesses;
  }

  public long myCreateProcessCount(WorkflowProcQuery query) {
    // Count counterpart of myCreateProcess; it binds values in the same order, without sort or
    // paging.
    Where where = query.getWhere();
    String sql =
        "select "
            + " count(1)"
            + " from "
            + " ACT_HI_PROCINST pi inner join "
            + " ACT_RE_PROCDEF pd on pd.ID_=pi.PROC_DEF_ID_ "
            + " left join "
            + " wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_ "
            + " where "
            + " pi.START_USER_ID_=?"
            + getStatusSql(query)
            + " and "
            + where.getSql();
    List<Object> values = where.getValues();
    values.addAll(0, getStatusValues(query));
    values.add(0, JwtUtils.getUserId());
    return jdbcTemplate.queryForObject(sql, Long.class, values.toArray());
  }

  /********************************************************************************* *我的参与 */
  String myParticipateProcessIdSql = " pi.PROC_INST_ID_ in (select PROC_INST_ID_ from act_hi_taskinst where ASSIGNEE_=?) ";

  /**
   * Lists instances where the current user was assignee of any history task, through
   * myParticipateProcessIdSql. The result is a List<MyParticipateProcess> returned as Object.
   */
  public Object myParticipateProcess(WorkflowProcQuery query) {
    Where where = query.getWhere();
    if (StringUtils.isBlank(query.getSort())) {
      query.setSort("startTime DESC");
    }
    String sql =
        "select "
            + "  pd.KEY_  procDefKey ,"
            + " pi.PROC_INST_ID_ processInstanceId , "
            + "  pi.BUSINESS_KEY_ businessKey, "
            + "   pi.START_TIME_ startTime, "
            + "   pi.END_TIME_ endTime, "
            + "  (SELECT first_name from "
            + WorkflowUtils.getUserTable()
            + " where id = pi.START_USER_ID_) startUser, "
            + "  wpi.procInstName procInstName , "
            + "  wpi.status status"
            + " from "
            + " ACT_HI_PROCINST pi inner join "
            + " ACT_RE_PROCDEF pd on pd.ID_=pi.PROC_DEF_ID_ "
            + " left join "
            + " wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_ "
            + " where "
            + myParticipateProcessIdSql
            + getStatusSql(query)
            + " and "
            + where.getSql()
            + query.getSortSql();
    // 分页
    sql = SqlUtils.handPage(sql, query);
    List<Object> values = where.getValues();
    // The participation subquery's ASSIGNEE_=? comes first in the text, so the user id goes to
    // index 0, followed by the statuses and the Where values.
    values.addAll(0, getStatusValues(query));
    values.add(0, JwtUtils.getUserId());
    List<MyParticipateProcess> myParticipateProcesses =
        jdbcTemplate.query(
            sql, new BeanPropertyRowMapper<>(MyParticipateProcess.class), values.toArray());
    //    查询流程对应的跟任务负责人员
    if (CollectionUtils.isNotEmpty(myParticipateProcesses)) {
      Map<String, MyParticipateProcess> myParticipateProcessMap =
        myParticipateProcesses.stream()
            .filter(myParticipateProcess -> StringUtils.isNotBlank(myParticipateProcess.getProcessInstanceId()))
            .collect(Collectors.toMap(MyParticipateProcess::getProcessInstanceId, Function.identity()));
      // Same enrichment as in myCreateProcess: each listed instance gets the leaders of its
      // current task, or null when no task is running.
      Map<String, com.dortera.workflow.TaskInfo> taskInfoMap =
          currentTaskInfos(CollUtils.toHashSet(myParticipateProcessMap.keySet()));
      taskInfoMap.forEach(
          (key, value) -> {
            MyParticipateProcess myParticipateProcess = myParticipateProcessMap.get(key);
            myParticipateProcess.setTaskLeaders(value.getTaskLeaders());
          });
    }
    return myParticipateProcesses;
  }

  public long myParticipateProcessCount(WorkflowProcQuery query) {
    // Count counterpart with the same participation clause and value order.
    Where where = query.getWhere();
    String sql =
        "select "
            + " count(1)"
            + " from "
            + " ACT_HI_PROCINST pi inner join "
            + " ACT_RE_PROCDEF pd on pd.ID_=pi.PROC_DEF_ID_ "
            + " left join "
            + " wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_ "
            + " where "
            + myParticipateProcessIdSql
            + getStatusSql(query)
            + " and "
            + where.getSql();
    List<Object> values = where.getValues();
    values.addAll(0, getStatusValues(query));
    values.add(0, JwtUtils.getUserId());
    return jdbcTemplate.queryForObject(sql, Long.class, values.toArray());
  }

  /*************************************************************   审批历史 */
  public List<Comment> comments(String processInstanceId) {
    // Passes no type filter, so comments of every type are returned.
    return comments(processInstanceId, null);
  }

  public List<Comment> comments(String processInstanceId, List<ActionType> actionTypes) {
    // Starts from the instance's history tasks and left-joins comments and users. A task without
    // comments yields one row with null comment fields, and a task with several comments yields
    // one row each. A non-empty actionTypes list is bound by enum name, and as a condition on
    // c.type it drops the rows without a comment.
    String sql =
        "select "
            + "   c.id id ,"
            + "   c.type type ,"
            + "   c.time time ,"
            + "    c.message message,"
            + "   c.taskId taskId,"
            + "  task.NAME_ taskName,"
            + WorkflowUtils.taskLeaderSql("taskLeaders")
            + ","
            + WorkflowUtils.taskHandlerSql("taskHandler")
            + ","
            + "  u.first_name userName "
            + "from ACT_HI_TASKINST  task left join wf_comment c "
            + "on task.id_=c.taskId "
            + "left join "
            + WorkflowUtils.getUserTable()
            + " u on u.id=c.userId where  task.PROC_INST_ID_=:processInstanceId ";
    Map<String, Object> params = new HashMap<>();
    params.put("processInstanceId", processInstanceId);
    if (CollectionUtils.isNotEmpty(actionTypes)) {
      sql += " and c.type in (:types)";
      params.put("types", actionTypes.stream().map(item -> item.name()).collect(Collectors.toList()));
    }
    // MySQL puts finished tasks first, then rows that have a comment time, then sorts by time
    // ascending; Oracle sorts only by time, with nulls last.
    switch (SpringUtils.getDBType()) {
      case MySQL:
        sql += "order by  task.END_TIME_ is null , c.time is null, c.time asc  ";
        break;
      case ORACLE:
        sql += "order by c.time asc nulls last ";
        break;
      default:
        throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
    }
    System.out.println(sql);
    return namedParameterJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<>(Comment.class));
  }

  public List<CommentInfo> commentInfos(String processInstanceId) {
    // Same rows and ordering as comments without a type filter, mapped into CommentInfo with the
    // task definition key and the commenter's id.
    String sql =
      "select "
            + "   task.TASK_DEF_KEY_ taskDefKey,"
            + "  task.NAME_ taskName,"
            + "   c.type type ,"
            + "   u.first_name userName,"
            + "   u.id userId,"
            + "   c.time time ,"
            + "    c.message comment "
            + "from ACT_HI_TASKINST  task left join wf_comment c "
            + "on task.id_=c.taskId "
            + "left join "
            + WorkflowUtils.getUserTable()
            + " u on u.id=c.userId where  task.PROC_INST_ID_=:processInstanceId ";
    Map<String, Object> params = new HashMap<>();
    params.put("processInstanceId", processInstanceId);
    switch (SpringUtils.getDBType()) {
      case MySQL:
        sql += "order by  task.END_TIME_ is null , c.time is null, c.time asc  ";
        break;
      case ORACLE:
        sql += "order by  c.time asc  nulls last ";
        break;
      default:
        throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
    }
    return namedParameterJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<>(CommentInfo.class));
  }

  /** 获取最新的一条意见（按意见id倒序） */
  public CommentInfo queryLastComment(String processInstanceId) {
    // Picks the row with the highest comment id among the instance's history tasks.
    // SqlUtils.getFieldAlias supplies the alias form for type, time and comment, and
    // SqlUtils.limit1 cuts the result to one row. queryForObject throws
    // EmptyResultDataAccessException when the instance has no history task.
    String sql =
      "select "
            + "   task.TASK_DEF_KEY_ taskDefKey,"
            + "  task.NAME_ taskName,"
            + "   c.type "
            + SqlUtils.getFieldAlias("type")
            + ","
            + "   u.first_name userName,"
            + "   u.id userId,"
            + "   c.time "
            + SqlUtils.getFieldAlias("time")
            + ","
            + "   c.message  "
            + SqlUtils.getFieldAlias("comment")
            + "from ACT_HI_TASKINST  task left join wf_comment c "
            + "on task.id_=c.taskId "
            + "left join "
            + WorkflowUtils.getUserTable()
            + " u on u.id=c.userId where  task.PROC_INST_ID_=:processInstanceId order by c.id desc ";

    sql = SqlUtils.limit1(sql);
    System.out.println(sql);
    Map<String, Object> params = new HashMap<>();
    params.put("processInstanceId", processInstanceId);

    return namedParameterJdbcTemplate.queryForObject(
        sql, params, new BeanPropertyRowMapper<>(CommentInfo.class));
  }

  /******************************************************************************************* */
  /** 查询任务的候选人、分配任务人、任务代办人 */
  public List<String> taskRelevantUserIds(String taskId, String procDefKey) {
    // Collects the assignee and candidate ids for the task, then adds the agent ids set for those
    // users on procDefKey. The agent lookup runs only when identity links exist, and it matches
    // only while the task is still in ACT_RU_TASK. Each agentUserIds value is split on commas, so
    // users [u1] with agent value a1,a2 give [u1, a1, a2], with duplicates kept.
    List<String> taskRelevantUserIds = new ArrayList<>();
    String sql =
        "select USER_ID_ from ACT_HI_IDENTITYLINK where TYPE_ in ('assignee','candidate') and TASK_ID_=?";
    List<String> taskUserIds = jdbcTemplate.queryForList(sql, String.class, new Object[] {taskId});
    log.info("查询任务的相关人员:{},候选人+分配任务人:{}", taskId, taskUserIds);
    if (CollectionUtils.isNotEmpty(taskUserIds)) {
      taskRelevantUserIds.addAll(taskUserIds);
      sql =
          "select agent.agentUserIds from ACT_RU_TASK task "
              + " inner join wf_agent agent on agent.procDefKey=:procDefKey"
              + " where task.ID_=:taskId and agent.userId in (:userIds)";
      Map<String, Object> params = new HashMap<>();
      params.put("procDefKey", procDefKey);
      params.put("taskId", taskId);
      params.put("userIds", taskUserIds);
      List<String> agentUserIdList = namedParameterJdbcTemplate.queryForList(sql, params, String.class);
      log.info("查询任务的相关人员:{},任务代办人:{}", taskId, agentUserIdList);
      if (CollectionUtils.isNotEmpty(agentUserIdList)) {
        agentUserIdList.forEach(
            agentUserIds ->
                Arrays.stream(agentUserIds.split(","))
                    .forEach(agentUserId -> taskRelevantUserIds.add(agentUserId)));
      }
    }
    return taskRelevantUserIds;
  }

  /** 根据actId主键 删除记录 */
  public void deleteActivity(List<String> activityIds) {
    // Deletes history activity rows by primary key, with the list expanded into one placeholder
    // per id.
    String sql = "delete from act_hi_actinst where  ID_ in (:activityIds)";
    Map<String, Object> params = new HashMap<>();
    params.put("activityIds", activityIds);
    namedParameterJdbcTemplate.update(sql, params);
  }

  /** 查询当前任务的子任务数量 */
  public long countSubTaskCount(String parentTaskId) {
    // Counts running tasks whose parent is the given task.
    String sql = "select count(1) from ACT_RU_TASK where PARENT_TASK_ID_=?";
    return jdbcTemplate.queryForObject(sql, Long.class, new Object[] {parentTaskId});
  }

  /** 查询需要退回的节点 */

  public List<BackNode> queryBackNodes(String processInstanceId) {
    // Lists activity instances of the running instance that are user tasks or parallel gateways,
    // with any comment and commenter. It keeps nodes that have no config row for this tenant and
    // definition key, or whose config has supportRejectedTo=1. A node with several comments
    // appears once per comment.
    String tenantId = WorkflowUtils.getTenantId();
    String processDefinitionKey =
        WorkflowUtils.getProcessDefinitionKeyByProcessInstanceId(processInstanceId);
    String sql = "select "
                    + "   actInst.ID_ actId,"
                    + "  actInst.EXECUTION_ID_ executionId,"
                    + "  actInst.ACT_NAME_ actName,"
                    + "  actInst.ACT_TYPE_ actType,"
                    + "   actInst.ACT_ID_ actDefKey,"
                    + "  actInst.END_TIME_ endTime,"
                    + "  actInst.DELETE_REASON_ deleteReason,"
                    + "  c.type commentType,"
                    + "   c.message commentMessage,"
                    + "   u.first_name username"
                    + " from ACT_RU_ACTINST actInst "
                    + " left join wf_comment c "
                    + " on  actInst.TASK_ID_=c.taskId"
                    + " left join "
                    + WorkflowUtils.getUserTable()
                    + " u on u.id=c.userId"
            + " left join wf_task_node_config taskConfig "
            + " on taskConfig.taskDefId = actInst.ACT_ID_ "
            + " and "
            + "  taskConfig.tenantId= ? " // 租户ID
            + " and"
            + "  taskConfig.procDefKey=? " // 流程定义Key
            + " where  "
            + "  actInst.PROC_INST_ID_= ?  " // 流程实例ID
            + " and  "
            + "  actInst.ACT_TYPE_ in "
            + " ('userTask','parallelGateway') " // 用户任务与并行网关节点
            + " and ";
    // 只取未配置或允许退回的节点
    sql +=
            "   (taskConfig.supportRejectedTo is null "
            +   " or "
            +   " taskConfig.supportRejectedTo=1) ";
    // Puts finished nodes first by end time ascending and unfinished ones last. MySQL expresses
    // the nulls-last rule by sorting on END_TIME_ is null first.
    switch (SpringUtils.getDBType()) {
      case MySQL:
        sql += "order by actInst.END_TIME_ is null , actInst.END_TIME_  ASC  ";
        break;
      case ORACLE:
        sql += "order by  actInst.END_TIME_  ASC nulls last ";
        break;
      default:
        throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
    }
    // Arguments follow the placeholders in text order: the tenant and definition key sit in the
    // join condition, before the instance id in the where clause.
    return jdbcTemplate.query(
        sql,
        new BeanPropertyRowMapper<>(BackNode.class),
        new Object[] {tenantId, processDefinitionKey, processInstanceId});
  }

  /**
   * Returns every history activity of the instance, newest start first, with className set to
   * green for finished activities and red for unfinished ones.
   */
  public List<ActInst> queryActInsts(String processInstanceId) {
    String sql =
        " select "
            + "   EXECUTION_ID_ executionId,"
            + "   ACT_ID_ actDefKey,"
            + "   ACT_TYPE_ actType,"
            + "   DELETE_REASON_ deleteReason,";
    switch (SpringUtils.getDBType()) {
      case MySQL:
        sql += "   if(END_TIME_ is not null,'green','red') className ";
        break;
      case ORACLE:
        sql += " (case when END_TIME_ is not null then 'green' else 'red' end) className ";
        break;
      default:
        throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
    }
    sql += " from "
            + " ACT_HI_ACTINST  where PROC_INST_ID_=? order by START_TIME_ desc , END_TIME_ desc ";
    return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ActInst.class), new Object[] {processInstanceId});
  }

  /** 判断当前用户是否有任务权限 */
  public boolean isAssignee(String taskId, String currentUserId) {
    // True when the user holds an assignee or candidate identity link on the task; agent settings
    // are not checked here.
    String sql =
        "select count(1) from ACT_HI_IDENTITYLINK where "
            + "TASK_ID_=? and USER_ID_=? and TYPE_ in ('assignee','candidate')";
    return jdbcTemplate.queryForObject(sql, Long.class, new Object[] {taskId, currentUserId}) > 0;
  }

  /** 查询可审批的任务ID */
  public List<TodoTaskNode> todoTaskIds(String processInstanceId, String currentUserId) {
    // Lists running tasks of the instance that the user may act on. isTaskHandlerSql builds the
    // user id into the text, while the agent pattern binds to the ? passed into isTaskAgentSql, so
    // user 42 binds %,42,%.
    String sql =
        "select"
            + "    task.ID_ taskId,"
            + "    task.TASK_DEF_KEY_ taskDefKey,"
            + "    pd.KEY_ procDefKey"
            + " from  ACT_RU_TASK  task inner join ACT_RE_PROCDEF pd on pd.ID_=task.PROC_DEF_ID_"
            + " where"
            + "    task.PROC_INST_ID_ = ? and"
            + "    ("
            + WorkflowUtils.isTaskHandlerSql(currentUserId)
            + "       or "
            + WorkflowUtils.isTaskAgentSql("?")
            + "   )";
    log.info("可审批任务的SQL:{}", sql);
    return jdbcTemplate.query(
        sql,
        new BeanPropertyRowMapper<>(TodoTaskNode.class),
        new Object[] {processInstanceId, "%," + currentUserId + ",%"});
  }

  /**
   * 获取当前用户可撤回的任务节点key：当前执行中任务的上一个已完成用户任务由当前用户处理时返回其节点key
   */
  public String canWithdrawTaskDefKey(String procInstId, String currentUserId) {
    // Takes finished user-task activities on executions that still have a running task, oldest end
    // first. currentUserId must be non-null because equals is called on it below.
    String sql =
        "SELECT  "
            + " EXECUTION_ID_ executionId ,"
            + " ACT_ID_ actDefKey ,"
            + " ASSIGNEE_ taskAssignee "
            + "FROM  "
            + " ACT_HI_ACTINST hiTask  "
            + "WHERE  "
            + " ACT_TYPE_ = 'userTask'  "
            + " AND END_TIME_ IS NOT NULL  "
            + " AND EXECUTION_ID_ IN ( SELECT EXECUTION_ID_ FROM ACT_RU_TASK WHERE PROC_INST_ID_ = ? ) "
            + "ORDER BY "
            + " END_TIME_ ASC";
    List<ActInst> actInsts =
        jdbcTemplate.query(
            sql, new BeanPropertyRowMapper<>(ActInst.class), new Object[] {procInstId});
    if (CollectionUtils.isEmpty(actInsts)) {
      return null;
    }
    // 每个执行流只保留最后完成的任务
    Map<String, ActInst> canWithdrawTasks = new HashMap<>();
    for (ActInst actInst : actInsts) {
      // Later puts overwrite earlier ones, so each execution keeps its most recently finished
      // task: tasks A then B on the same execution leave B.
      canWithdrawTasks.put(actInst.getExecutionId(), actInst);
    }
    // 判断当前用户是否是其中某一个任务的承办人
    for (ActInst canWithdrawTask : canWithdrawTasks.values()) {
      // HashMap iteration order is not fixed, so if the user finished the latest task on several
      // executions, which key comes back is not determined.
      if (currentUserId.equals(canWithdrawTask.getTaskAssignee())) {
        return canWithdrawTask.getActDefKey();
      }
    }
    return null;
  }

  /** 获取节点的taskDefKey */
  public String getActDefKey(String actId) {
    String sql = "select ACT_ID_ from ACT_HI_ACTINST where ID_=?";
    // queryForObject throws EmptyResultDataAccessException when the activity id is unknown.
    return jdbcTemplate.queryForObject(sql, String.class, new Object[] {actId});
  }

  /** 获取发起人 */
  public String getInitiator(String procInstId) {
    String sql =
        "select TEXT_  from  ACT_RU_VARIABLE where PROC_INST_ID_=? and NAME_='initiator' and TYPE_='string'";
    // Reads the initiator process variable stored as a string, and throws when the variable is
    // absent.
    return jdbcTemplate.queryForObject(sql, String.class, new Object[] {procInstId});
  }

  /** 获取流程现在的操作节点，分配和候选人和名称 */
  public HashMap<String, com.dortera.workflow.TaskInfo> currentTaskInfos(
      HashSet<String> procInstIds) {
    // Null or empty input returns an empty map without querying.
    if (CollectionUtil.isEmpty(procInstIds)) {
      return new HashMap<>();
    }
    String sql =
        "select "
            + "   task.PROC_INST_ID_ procInstId ,"
            + "  task.NAME_ taskName ,"
            + "   task.ID_ taskId ,"
            + "   task.TASK_DEF_KEY_ taskDefKey ,"
            + WorkflowUtils.taskLeaderSql("taskLeaders")
            + ","
            + WorkflowUtils.taskLeaderSql("id", "taskLeaderUserIds")
            + " from ACT_RU_TASK task where task.PROC_INST_ID_ in (:procInstIds)";
    Map<String, Object> params = new HashMap<>();
    params.put("procInstIds", procInstIds);
    List<com.dortera.workflow.TaskInfo> taskInfos =
        namedParameterJdbcTemplate.query(
            sql, params, new BeanPropertyRowMapper<>(com.dortera.workflow.TaskInfo.class));
    HashMap<String, com.dortera.workflow.TaskInfo> currentTaskInfos = new HashMap<>();
    for (com.dortera.workflow.TaskInfo taskInfo : taskInfos) {
      // Keys by instance id; when an instance has several running tasks, the row read last
      // replaces the others, so one task per instance remains.
      currentTaskInfos.put(taskInfo.getProcInstId(), taskInfo);
    }
    // Adds an empty TaskInfo for each requested id that has no running task, so callers find an
    // entry for every id they passed.
    for (String procInstId : procInstIds) {
      if (!currentTaskInfos.containsKey(procInstId)) {
        com.dortera.workflow.TaskInfo taskInfo = new com.dortera.workflow.TaskInfo();
        taskInfo.setProcInstId(procInstId);
        currentTaskInfos.put(procInstId, taskInfo);
      }
    }
    // 存在退回到发起人节点的任务时，取其中各流程最新的驳回意见
    sql =
        "select  rt.PROC_INST_ID_ "
            + "    from  ACT_RU_TASK rt "
            + "  inner join ACT_HI_ACTINST ha on rt.ID_=ha.TASK_ID_ "
            + "  where rt.TASK_DEF_KEY_='createrSubmit' ";
    // Finds instances whose running task sits at createrSubmit. This query is not limited to
    // procInstIds, but only requested ids get a message below.
    List<String> backProcInstIds = jdbcTemplate.queryForList(sql, String.class);
    if (CollectionUtil.isNotEmpty(backProcInstIds)) {
      // Rejection comments come newest first, so the first match per instance in the loop below is
      // its latest; comments at 10:00 and 09:00 for p1 set the 10:00 message.
      sql =
          "select procInstId,message from  wf_comment where procInstId in (:procInstIds) and type='"
              + ActionType.REJECTED.name()
              + "' order by time desc ";
      Map<String, Object> commentParams = new HashMap<>();
      commentParams.put("procInstIds", backProcInstIds);
      List<com.dortera.workflow.entity.Comment> comments =
          namedParameterJdbcTemplate.query(
              sql, commentParams, new BeanPropertyRowMapper<>(com.dortera.workflow.entity.Comment.class));
      if (CollectionUtil.isNotEmpty(comments)) {
        for (String procInstId : procInstIds) {
          for (com.dortera.workflow.entity.Comment comment : comments) {
            if (comment.getProcInstId().equals(procInstId)) {
              currentTaskInfos.get(procInstId).setBackMessage(comment.getMessage());
              break;
            }
          }
        }
      }
    }
    return currentTaskInfos;
  }

  /** 获取任务执行人 */
  public List<String> getTaskLeaders(String taskId) {
    String sql =
        "select DISTINCT USER_ID_ from ACT_HI_IDENTITYLINK where TASK_ID_=? and TYPE_ in ('candidate','assignee')";
    return jdbcTemplate.queryForList(sql, String.class, new Object[] {taskId});
  }

  /** 获取当前节点的上一个用户任务节点的处理人 */
  public String getPreTaskAssignee(String procInstId, String currentTaskDefKey) {
    // Lists the instance's user-task activities by end time, with unfinished ones last. If
    // currentTaskDefKey occurs at a position i of 1 or more, the assignee at i-1 is returned; if
    // it occurs only first, the result is null; if it never occurs, the last node's assignee is
    // returned. Example: A by u1, B by u2, then running C gives key C at 2, so u2 is returned.
    String sql =
        "SELECT "
            + "  ACT_ID_ taskDefKey,"
            + "  ASSIGNEE_ assignee,"
            + "  END_TIME_ endTime "
            + "FROM ACT_HI_ACTINST "
            + "WHERE  "
            + "PROC_INST_ID_=? "
            + "AND ACT_TYPE_='userTask' "
            + "ORDER BY CASE WHEN END_TIME_ IS NULL THEN 1 ELSE 0 END,END_TIME_ ASC ";
    List<PreNode> preNodes =
        jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(PreNode.class), new Object[] {procInstId});
    log.info("历史节点:{}", preNodes);
    if (preNodes.isEmpty()) {
      return null;
    }
    boolean isContain = false;
    for (PreNode preNode : preNodes) {
      if (preNode.getTaskDefKey().equals(currentTaskDefKey)) {
        isContain = true;
      }
    }
    if (isContain) {
      for (int i = 1; i < preNodes.size(); i++) {
        if (currentTaskDefKey.equals(preNodes.get(i).getTaskDefKey())) {
          return preNodes.get(i - 1).getAssignee();
        }
      }
      return null;
    } else {
      return preNodes.get(preNodes.size() - 1).getAssignee();
    }
  }

  public List<String> queryExecutionId(String procInstId) {
    // Returns one execution id per running task of the instance.
    String sql = "select EXECUTION_ID_ from ACT_RU_TASK where PROC_INST_ID_=?";
    return jdbcTemplate.queryForList(sql, String.class, new Object[] {procInstId});
  }

  public String queryRunProcInstId(String procDefKey, String businessKey) {
    try {
      // Finds the unfinished instance for a business key whose definition id begins with
      // procDefKey and a colon, so key leave binds leave:%. Any failure, including no row or
      // several rows, returns null.
      String sql =
          "select ID_ from ACT_HI_PROCINST where BUSINESS_KEY_=? and PROC_DEF_ID_ like ?"
              + " and END_TIME_ is null";
      return jdbcTemplate.queryForObject(sql, String.class, new Object[] {businessKey, procDefKey + ":%"});
    } catch (Exception e) {
      return null;
    }
  }

  public List<RunTask> queryRunTask(String procInstId) {
    // Lists the instance's running tasks with id, definition key and assignee.
    String sql =
      "select ID_ id,TASK_DEF_KEY_ taskDefKey,ASSIGNEE_ assignee "
            + "from ACT_RU_TASK where PROC_INST_ID_=?";
    return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(RunTask.class), new Object[] {procInstId});
  }

  /**
   * Spring supplies both templates through this constructor.
   */
  public WorkflowDao(
      final JdbcTemplate jdbcTemplate,
      final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
    this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
  }
}
