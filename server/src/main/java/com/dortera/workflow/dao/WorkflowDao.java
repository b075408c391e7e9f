/*
 * Runs SQL against the process engine's ACT_ tables and the module's wf_ tables to serve workflow
 * screens: definition history, to-do and completed tasks, started and participated processes,
 * comments, reject targets, withdraw checks and running-task lookups. List methods build SQL from
 * a query object, add optional filters through taskParams or getStatusSql, default the sort and
 * page through SqlUtils. Each list has a count method that repeats the same joins and filters, so
 * totals match the rows. Started and participated process lists are then enriched by
 * currentTaskInfos with the leaders of each instance's current task. Several queries switch on
 * SpringUtils.getDBType for MySQL, Oracle or PostgreSQL syntax and throw WorkflowException for any
 * other type.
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
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository wired through the constructor at the end; its fields are the two JDBC
 * templates and one fixed SQL fragment, none of them changed per request.
 */
@Repository
public class WorkflowDao {

    private static final Logger log = LoggerFactory.getLogger(WorkflowDao.class);

    private final JdbcTemplate jdbcTemplate;

    /**
     * Used for queries with :named parameters, which expand a collection value into an IN list.
     */
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Lists every deployed version of one definition key in the current tenant, newest version
     * first, with counts of running, ended and total instances for each version.
     */
    public List<ProcessDefinitionHistory> processDefinitionHistory(String processDefinitionKey) {

        // The tenant comes from WorkflowUtils, so only versions deployed to the caller's tenant
        // are listed.
        String tenantId = WorkflowUtils.getTenantId();

        String sql = "select " +
                "   pd.ID_ id," +
                "   pd.KEY_ procDefKey," +
                "   pd.VERSION_ version," +
                " ";
        // Only the isSuspended expression differs by database: MySQL uses if(), while Oracle and
        // PostgreSQL use a CASE giving 1 or 0. Any other type throws before a query runs.
        switch (SpringUtils.getDBType()){
            case MySQL:

                sql = sql +
                        "   if(pd.SUSPENSION_STATE_=2,true,false) isSuspended," +
                        "";
                break;
            case ORACLE:

                sql = sql +
                        " (case when pd.SUSPENSION_STATE_=2 then 1 else 0 end) isSuspended, " +
                        "";
                break;
            case POSTGRESQL:
                sql = sql +
                        " (case when pd.SUSPENSION_STATE_=2 then 1 else 0 end) isSuspended, " +
                        "";
                break;
            default:
                throw new WorkflowException("未对指定数据库类型("+SpringUtils.getDBType()+")进行处理");
        }
        // The three counts compare PROC_DEF_ID_ with the version's ID_ using like. An instance
        // counts as running while END_TIME_ is null, so running plus ended equals total.
        sql = sql +
                "   (select count(1) from ACT_HI_PROCINST where PROC_DEF_ID_ like pd.ID_ and END_TIME_ is null) runingProcInst," +
                "   (select count(1) from ACT_HI_PROCINST where PROC_DEF_ID_ like pd.ID_ and END_TIME_ is not null) endProcInst," +
                "   (select count(1) from ACT_HI_PROCINST where PROC_DEF_ID_ like pd.ID_ ) totalProcInst" +
                " from ACT_RE_PROCDEF pd" +
                " where pd.KEY_=? " +
                " and pd.TENANT_ID_=?" +
                " order by pd.VERSION_ desc ";
        // Bound in placeholder order: definition key first, then tenant.
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ProcessDefinitionHistory.class)
                    , processDefinitionKey, tenantId);
    }

    /**
     * Appends optional filters from the query to sql, puts their values into the caller's params
     * map in place and returns the longer SQL. Blank or empty criteria add nothing. Text filters
     * are wrapped in % for a contains match, e.g. businessKey 'A12' binds '%A12%'. The added SQL
     * uses the aliases pi, pd and wpi, so callers must join under those names.
     */
    private String taskParams(String sql,WorkflowTaskQuery query,Map<String,Object> params){

        if(StringUtils.isNotBlank(query.getBusinessKey())){

            sql = sql +" and pi.BUSINESS_KEY_ like :businessKey" ;

            params.put("businessKey","%"+query.getBusinessKey()+"%");

        }

        // The procDefKeys collection is expanded into the IN list by the named-parameter template.
        if(CollectionUtils.isNotEmpty(query.getProcDefKeys())){
            sql = sql +" and pd.KEY_ in (:procDefKeys)";
            params.put("procDefKeys",query.getProcDefKeys());
        }

        if(StringUtils.isNotBlank(query.getProcInstName())){
            sql = sql + " and wpi.procInstName like :procInstName";
            params.put("procInstName","%"+query.getProcInstName()+"%");
        }

        if(StringUtils.isNotBlank(query.getStartUserId())){
            sql = sql + " and pi.START_USER_ID_ = :startUserId";
            params.put("startUserId",query.getStartUserId());
        }

        if(StringUtils.isNotBlank(query.getStartUserName())){
            // Matches instances whose starter has a last_name containing the text, found through a
            // subquery on the user table.
            sql = sql + " and "+WorkflowUtils.pi_StartUserIdDbSql()+"in  (select id from "+WorkflowUtils.getUserTable()+" where last_name like :startUserName ) ";
            params.put("startUserName","%"+query.getStartUserName()+"%");
        }

        return sql;
    }


    private String procQueryParams(String sql,WorkflowProcQuery query,Map<String,Object> params){
        return null;
    }

    /**
     * Lists running tasks the current user handles directly or as an agent, paged and sorted, with
     * starter name, definition key and custom instance data.
     */
    public List<MyTodoTaskSearch> myTodoTask(WorkflowTaskQuery query) {

        String currentUserId = JwtUtils.getUserId();

        // The left join on wf_procInst keeps tasks whose instance has no custom row; for those,
        // procInstName and status are null.
        String sql = "select " +
                "   task.ID_ taskId," +
                "   task.NAME_ taskName," +
                 WorkflowUtils.taskLeaderSql("taskLeaders")+","+
                 WorkflowUtils.taskHandlerSql("taskHandler")+","+
                " " +
                " (SELECT last_name from "+WorkflowUtils.getUserTable()+" where id = "+WorkflowUtils.pi_StartUserIdDbSql()+") startUser, "+
                "" +
                "  pd.KEY_ procDefKey," +
                "   pi.ID_ processInstanceId," +
                "   pi.BUSINESS_KEY_ businessKey," +
                "   pi.START_TIME_ startTime," +
                "   pi.END_TIME_ endTime," +
                "   wpi.procInstName procInstName," +
                "   wpi.status status" +
                " from ACT_RU_TASK task" +
                "" +
                " inner join ACT_HI_PROCINST pi" +
                "     on pi.ID_=task.PROC_INST_ID_" +
                "" +
                " inner join ACT_RE_PROCDEF pd " +
                "     on pd.ID_=task.PROC_DEF_ID_" +
                "" +
                " left join wf_procInst wpi" +
                " on wpi.procInstId=pi.PROC_INST_ID_" +
                "" +
                " where (" + WorkflowUtils.isTaskHandlerSql(currentUserId) +
                " or " + WorkflowUtils.isTaskAgentSql(":agentUserIdLike") + ") ";

        Map<String, Object> params = new HashMap<>();
        // The agent pattern matches the id only with a comma on each side: for user 42 it is
        // '%,42,%', which matches ',7,42,' but not ',142,'.
        params.put("agentUserIdLike", "%," + currentUserId + ",%");

        // Filters are added after the closing parenthesis of the user condition, so each one
        // starts with ' and'.
        sql = taskParams(sql,query,params);

        // The default sort is stored on the query object itself before getSortSql reads it.
        if (StringUtils.isBlank(query.getSort())) {
            query.setSort("startTime DESC");
        }
        sql = sql + query.getSortSql();
        sql = SqlUtils.handPage(sql, query);

        return namedParameterJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<>(MyTodoTaskSearch.class));
    }


    /**
     * Repeats myTodoTask's joins and where clause without sort or paging, so the total agrees with
     * that list.
     */
    public long myTodoTaskCount(WorkflowTaskQuery query) {

        String currentUserId = JwtUtils.getUserId();

        String sql = "select count(1)" +
                " from ACT_RU_TASK task" +
                "" +
                " inner join ACT_HI_PROCINST pi" +
                "     on pi.ID_=task.PROC_INST_ID_" +
                "" +
                " inner join ACT_RE_PROCDEF pd " +
                "     on pd.ID_=task.PROC_DEF_ID_" +
                "" +
                " left join wf_procInst wpi" +
                " on wpi.procInstId=pi.PROC_INST_ID_" +
                "" +
                " where (" + WorkflowUtils.isTaskHandlerSql(currentUserId) +
                " or " + WorkflowUtils.isTaskAgentSql(":agentUserIdLike") + ") ";

        Map<String, Object> params = new HashMap<>();
        params.put("agentUserIdLike", "%," + currentUserId + ",%");
        sql = taskParams(sql,query,params);

        return namedParameterJdbcTemplate.queryForObject(sql, params,Long.class);
    }

    /**
     * Lists ended history tasks whose assignee is the current user, newest end time first unless
     * the query sets a sort.
     */
    public List<MyCompletedTaskSearch> myCompletedTask(WorkflowTaskQuery query) {
        String currentUserId = JwtUtils.getUserId();
        String sql = "select " +
                "   pd.KEY_  procDefKey ," +
                "  pi.ID_ processInstanceId," +
                "  (SELECT last_name from "+WorkflowUtils.getUserTable()+" where id = "+WorkflowUtils.pi_StartUserIdDbSql()+") startUser, " +
                "  pi.BUSINESS_KEY_ businessKey," +
                "   wpi.procInstName procInstName ," +
                "  wpi.status status ," +
                "  task.ID_ taskId," +
                "   task.NAME_ taskName," +
                "   task.START_TIME_ startTime," +
                "   task.END_TIME_ endTime," +
                WorkflowUtils.taskLeaderSql("taskLeaders")+","+
                WorkflowUtils.taskHandlerSql("taskHandler")+
                "from ACT_HI_TASKINST task " +
                "inner join ACT_HI_PROCINST pi on pi.ID_=task.PROC_INST_ID_ " +
                "left join  wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_ " +
                "inner join ACT_RE_PROCDEF pd on pd.ID_=task.PROC_DEF_ID_ " +
                "where  task.ASSIGNEE_= :currentUserId " +
                "and task.END_TIME_ is not null";

        Map<String, Object> params = new HashMap<>();
        params.put("currentUserId", currentUserId);
        // taskParams appends its filters after the assignee and end-time conditions and adds its
        // values to the same params map.
        sql = taskParams(sql,query,params);

        if (StringUtils.isBlank(query.getSort())) {
            query.setSort("endTime DESC");
        }
        sql = sql + query.getSortSql();
        sql = SqlUtils.handPage(sql, query);

        return namedParameterJdbcTemplate.query(sql, params,new BeanPropertyRowMapper<>(MyCompletedTaskSearch.class));
    }

    /**
     * Mirrors myCompletedTask's joins and filters to give its total.
     */
    public long myCompletedTaskCount(WorkflowTaskQuery query) {
        String currentUserId = JwtUtils.getUserId();
        String sql = "select  count(1) " +
                "from ACT_HI_TASKINST task " +
                "inner join ACT_HI_PROCINST pi on pi.ID_=task.PROC_INST_ID_ " +
                "left join  wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_ " +
                "inner join ACT_RE_PROCDEF pd on pd.ID_=task.PROC_DEF_ID_ " +
                "where  task.ASSIGNEE_= :currentUserId " +
                "and task.END_TIME_ is not null";
        Map<String, Object> params = new HashMap<>();
        params.put("currentUserId", currentUserId);
        sql = taskParams(sql,query,params);
        return namedParameterJdbcTemplate.queryForObject(sql, params, Long.class);
    }

    /** Status values are bound as parameters and collected into statusValues in placeholder order. */
    private String getStatusSql(WorkflowProcQuery query, List<Object> statusValues){

        List<String> statusList = query.getStatusList();
        if(CollectionUtils.isEmpty(statusList)){
            return "";
        }
        // Only non-blank entries produce a ?. For example, [' DONE', '', 'RUNNING'] gives ' and
        // wpi.status in ( ?,?)' and adds the trimmed 'DONE' and 'RUNNING' to statusValues.
        List<String> values = new ArrayList<>();
        for (String status : statusList) {
            if(StringUtils.isNotBlank(status)){
                values.add("?");
                statusValues.add(status.trim());
            }
        }
        // If every entry is blank, no clause is added, so an all-blank list filters nothing.
        if(CollectionUtils.isEmpty(values)){
            return "";
        }
        return " and wpi.status in ( "+StringUtils.join(values,",")+")";
    }
    /**
     * Lists process instances the current user started, paged and sorted, then sets on each the
     * leaders of its current task.
     */
    public List<MyCreateProcess> myCreateProcess(WorkflowProcQuery query){

        Where where = query.getWhere();
        if (StringUtils.isBlank(query.getSort())) {
            query.setSort("startTime DESC");
        }

        List<Object> statusValues = new ArrayList<>();
        // Placeholder order in this SQL is the starter id, then the status values, then the
        // Where's values.
        String sql = "select " +
                "   pd.KEY_  procDefKey ,  " +
                "  pi.PROC_INST_ID_ processInstanceId ," +
                "  pi.BUSINESS_KEY_ businessKey," +
                "   pi.START_TIME_ startTime," +
                "   pi.END_TIME_ endTime," +
                "  (SELECT last_name from "+WorkflowUtils.getUserTable()+" where id ="+WorkflowUtils.pi_StartUserIdDbSql()+") startUser, " +
                "  wpi.procInstName procInstName ," +
                "  wpi.status status " +
                "from " +
                " ACT_HI_PROCINST pi " +
                "inner join ACT_RE_PROCDEF pd on pd.ID_=pi.PROC_DEF_ID_ " +
                "left join  wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_ " +
                "where  pi.START_USER_ID_=? "+getStatusSql(query, statusValues)+" and " +
                where.getSql()+
                query.getSortSql();
        sql = SqlUtils.handPage(sql,query);
        List<Object> values = where.getValues();

        // Inserting at index 0 in this order builds [userId, statuses..., where values...] to
        // match the placeholders. Swapping the two inserts would bind the user id after the
        // statuses.
        values.addAll(0,statusValues);
        values.add(0,JwtUtils.getUserId());

        List<MyCreateProcess> myCreateProcesses = jdbcTemplate.query(sql,
                new BeanPropertyRowMapper<>(MyCreateProcess.class),
                values.toArray());
        if(CollectionUtils.isNotEmpty(myCreateProcesses)){
            // Rows with a blank instance id are left out of the enrichment; two rows with the same
            // id would make toMap throw IllegalStateException.
            Map<String, MyCreateProcess> myCreateProcessMap = myCreateProcesses.stream().filter(p->StringUtils.isNotBlank(p.getProcessInstanceId())).collect(Collectors.toMap(MyCreateProcess::getProcessInstanceId, Function.identity()));
            Map<String, TaskInfo> taskInfoMap = currentTaskInfos(CollUtils.toHashSet(myCreateProcessMap.keySet()));

            // taskInfoMap has an entry for every key of this map, so get never returns null here.
            taskInfoMap.forEach((key,value)->{
                MyCreateProcess myCreateProcess = myCreateProcessMap.get(key);
                myCreateProcess.setTaskLeaders(value.getTaskLeaders());
            });
        }
        return myCreateProcesses;
    }

    /**
     * Counts with the same filter as myCreateProcess, assembling the parameters in the same order.
     */
    public long myCreateProcessCount(WorkflowProcQuery query){

        Where where = query.getWhere();
        List<Object> statusValues = new ArrayList<>();
        String sql = "select count(1)  from " +
                " ACT_HI_PROCINST pi " +
                "inner join ACT_RE_PROCDEF pd on pd.ID_=pi.PROC_DEF_ID_ " +
                "left join  wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_ " +
                "where  pi.START_USER_ID_=? "+getStatusSql(query, statusValues)+" and " +
                where.getSql();

        List<Object> values = where.getValues();

        values.addAll(0,statusValues);
        values.add(0,JwtUtils.getUserId());

        return jdbcTemplate.queryForObject(sql,Long.class,values.toArray());
    }


    /**
     * Restricts results to instances in which the bound user was assignee of any history task; its
     * single ? is bound before every other value.
     */
    String myParticipateProcessIdSql = " pi.PROC_INST_ID_ in (select PROC_INST_ID_ from act_hi_taskinst where ASSIGNEE_=?) ";

    /**
     * Works like myCreateProcess, but for instances in which the user was assignee of a task,
     * whether or not they started them.
     */
    public Object myParticipateProcess(WorkflowProcQuery query) {

        Where where = query.getWhere();

        if (StringUtils.isBlank(query.getSort())) {
            query.setSort("startTime DESC");
        }

        List<Object> statusValues = new ArrayList<>();
        String sql = "select " +
                "   pd.KEY_  procDefKey ," +
                "  pi.PROC_INST_ID_ processInstanceId ," +
                "  pi.BUSINESS_KEY_ businessKey," +
                "   pi.START_TIME_ startTime," +
                "   pi.END_TIME_ endTime," +
                "  (SELECT last_name from "+WorkflowUtils.getUserTable()+" where id = "+WorkflowUtils.pi_StartUserIdDbSql()+") startUser, " +
                "  wpi.procInstName procInstName ," +
                "  wpi.status status " +
                "from " +
                " ACT_HI_PROCINST pi " +
                "inner join ACT_RE_PROCDEF pd on pd.ID_=pi.PROC_DEF_ID_ " +
                "left join  wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_ " +
                "where "+myParticipateProcessIdSql+getStatusSql(query, statusValues)+" and " +
                where.getSql()+
                query.getSortSql();
        sql = SqlUtils.handPage(sql,query);
        List<Object> values = where.getValues();

        // Same binding order as myCreateProcess: user id, then statuses, then Where values.
        values.addAll(0,statusValues);
        values.add(0,JwtUtils.getUserId());
        List<MyParticipateProcess> myParticipateProcesses = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(MyParticipateProcess.class),
                values.toArray());

        if(CollectionUtils.isNotEmpty(myParticipateProcesses)){
            Map<String, MyParticipateProcess> myParticipateProcessMap = myParticipateProcesses.stream().filter(p->StringUtils.isNotBlank(p.getProcessInstanceId())).collect(Collectors.toMap(MyParticipateProcess::getProcessInstanceId, Function.identity()));
            Map<String, TaskInfo> taskInfoMap = currentTaskInfos(CollUtils.toHashSet(myParticipateProcessMap.keySet()));

            taskInfoMap.forEach((key,value)->{
                MyParticipateProcess myParticipateProcess = myParticipateProcessMap.get(key);
                myParticipateProcess.setTaskLeaders(value.getTaskLeaders());
            });
        }
        return myParticipateProcesses;
    }

    /**
     * Gives the total for myParticipateProcess with the same filters and binding order.
     */
    public long myParticipateProcessCount(WorkflowProcQuery query) {

        Where where = query.getWhere();
        List<Object> statusValues = new ArrayList<>();
        String sql = "select count(1)" +
                "  " +
                "from " +
                " ACT_HI_PROCINST pi " +
                "inner join ACT_RE_PROCDEF pd on pd.ID_=pi.PROC_DEF_ID_ " +
                "left join  wf_procInst wpi on wpi.procInstId=pi.PROC_INST_ID_ " +
                "where "+myParticipateProcessIdSql+getStatusSql(query, statusValues)+" and " +
                where.getSql();
        List<Object> values = where.getValues();

        values.addAll(0,statusValues);
        values.add(0,JwtUtils.getUserId());

        return jdbcTemplate.queryForObject(sql, Long.class, values.toArray());
    }



    /**
     * Passing null means no type filter is added.
     */
    public List<Comment> comments(String processInstanceId){
        return comments(processInstanceId,null);
    }

    /**
     * Returns one row per history task of the instance, joined with its comments and the
     * commenting user's last name. The left joins keep tasks without comments, with null comment
     * fields.
     */
    public List<Comment> comments(String processInstanceId,List<ActionType> actionTypes) {

        String sql =    "select " +
                "   	c.id id ," +
                "   	c.type type ," +
                "   	c.time time ," +
                "    	c.message message," +
                "   	c.taskId taskId," +
                "   	task.TASK_DEF_KEY_ taskKey," +
                "   	task.NAME_ taskName," +
                   WorkflowUtils.taskLeaderSql("taskLeaders")+","+
                   WorkflowUtils.taskHandlerSql("taskHandler")+","+
                "   u.last_name userName " +
                "from ACT_HI_TASKINST  task " +
                "left join wf_comment c on task.id_=c.taskId " +
                "left join "+WorkflowUtils.getUserTable()+" u on u.id="+WorkflowUtils.cast_integer_sql("c.userId") +
                " where  task.PROC_INST_ID_=:processInstanceId ";

        Map<String,Object> params = new HashMap<>();

        params.put("processInstanceId",processInstanceId);

        // Types are bound by enum name, e.g. REJECTED, and expanded into the IN list.
        if(CollectionUtils.isNotEmpty(actionTypes)){
            sql = sql +" and c.type in (:types)";
            params.put("types",actionTypes.stream().map(actionType -> actionType.name()).collect(Collectors.toList()));
        }
        // On MySQL, finished tasks come first (END_TIME_ is null is false), then comments by time
        // with null times last. Oracle and PostgreSQL sort only by comment time, nulls last.
        switch (SpringUtils.getDBType()){
            case MySQL:
                sql = sql + "order by " +
                        " task.END_TIME_ is null , " +
                        "c.time is null, " +
                        "c.time asc  ";
                break;
            case ORACLE:
                sql = sql + "order by " +
                        "c.time asc nulls last ";
                break;
            case POSTGRESQL:
                sql = sql + "order by " +
                        "c.time asc nulls last ";
                break;
            default:
                throw new WorkflowException("未对指定数据库类型("+SpringUtils.getDBType()+")进行处理");
        }
        System.out.println(sql);
        return namedParameterJdbcTemplate.query(sql, params,new BeanPropertyRowMapper<>(Comment.class));
    }


    /**
     * Returns the same rows as comments(String) without the leader and handler columns, mapped to
     * CommentInfo with message aliased as comment.
     */
    public List<CommentInfo> commentInfos(String processInstanceId){

        String sql =    "select " +
                "   	task.TASK_DEF_KEY_ taskDefKey," +
                "   	task.NAME_ taskName," +
                "   	c.type type ," +
                "   	u.last_name userName," +
                "   	u.id userId," +
                "   	c.time time ," +
                "    	c.message comment " +
                "from ACT_HI_TASKINST  task " +
                "left join wf_comment c on task.id_=c.taskId " +
                "left join "+WorkflowUtils.getUserTable()+" u on u.id="+WorkflowUtils.cast_integer_sql("c.userId") +
                " where  task.PROC_INST_ID_=:processInstanceId ";

        Map<String,Object> params = new HashMap<>();

        params.put("processInstanceId",processInstanceId);

        // Same per-database ordering as in comments: finished tasks first on MySQL, and comment
        // time ascending with nulls last everywhere.
        switch (SpringUtils.getDBType()){
            case MySQL:

                sql = sql + "order by " +
                        " task.END_TIME_ is null , " +
                        "c.time is null, " +
                        "c.time asc  " +
                        "";
                break;
            case ORACLE:
                sql = sql + "order by " +
                        " " +
                        "c.time asc  nulls last " +
                        "";break;

            case POSTGRESQL:
                sql = sql + "order by " +
                        " " +
                        "c.time asc  nulls last " +
                        "";break;
            default:
                throw new WorkflowException("未对指定数据库类型("+SpringUtils.getDBType()+")进行处理");
        }
        return namedParameterJdbcTemplate.query(sql,params, new BeanPropertyRowMapper<>(CommentInfo.class));
    }

    /**
     * Returns the history-task row of the instance whose comment has the highest id, cut to one
     * row by limit1. Any exception, including no row, yields null.
     */
    public CommentInfo queryLastComment(String processInstanceId){

        String sql =    "select " +
                "   	task.TASK_DEF_KEY_ taskDefKey," +
                "   	task.NAME_ taskName," +
                "   	c.type "+ SqlUtils.getFieldAlias( "type")+"," +
                "   	u.last_name userName," +
                "   	u.id userId," +
                "   	c.time "+ SqlUtils.getFieldAlias( "time")+"," +
                "    	c.message  "+ SqlUtils.getFieldAlias( "comment")+
                "from ACT_HI_TASKINST  task " +
                "left join wf_comment c on task.id_=c.taskId " +
                "left join "+WorkflowUtils.getUserTable();
        // PostgreSQL casts userId to BIGINT for the join; MySQL and Oracle compare the columns
        // directly.
        switch (SpringUtils.getDBType()){
            case MySQL:
                sql = sql + " u on u.id=c.userId ";break;
            case ORACLE:
                sql = sql + " u on u.id=c.userId ";break;
            case POSTGRESQL:
                sql = sql + " u on u.id= CAST(c.userId  AS BIGINT) " ;break;
            default:
                throw new WorkflowException("未对指定数据库类型("+SpringUtils.getDBType()+")进行处理");
        }
        sql = sql +"where  task.PROC_INST_ID_=:processInstanceId " +
                "order by c.id desc ";
        sql = SqlUtils.limit1(sql);

        System.out.println(sql);

        Map<String,Object> params = new HashMap<>();
        params.put("processInstanceId",processInstanceId);
        try {
            return namedParameterJdbcTemplate.queryForObject(sql, params
                    , new BeanPropertyRowMapper<>(CommentInfo.class));
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Collects the task's assignee and candidate user ids, followed by the agent ids configured
     * for those users on procDefKey. Duplicates are kept.
     */
    public List<String> taskRelevantUserIds(String taskId,String procDefKey) {
        List<String> taskRelevantUserIds = new ArrayList<>();

        String sql = "select USER_ID_ from ACT_HI_IDENTITYLINK where TYPE_ in ('assignee','candidate') and TASK_ID_=?";

        List<String> taskUserIds = jdbcTemplate.queryForList(sql, String.class,taskId);
        log.info("查询任务的相关人员:{},候选人+分配任务人:{}",taskId,taskUserIds);
        // With no linked users the agent lookup is skipped and the list comes back empty.
        if(CollectionUtils.isNotEmpty(taskUserIds)){
            taskRelevantUserIds.addAll(taskUserIds);

            // The inner join on the running task returns agent rows only while the task is in
            // ACT_RU_TASK. Agent rows need only match procDefKey and one of the linked users.
            sql = "select agent.agentUserIds from ACT_RU_TASK task " +
                    " inner join wf_agent agent on agent.procDefKey=:procDefKey " +
                    "where task.ID_=:taskId and agent.userId in (:userIds)";

            Map<String,Object> params = new HashMap<>();
            params.put("procDefKey",procDefKey);
            params.put("taskId",taskId);
            params.put("userIds",taskUserIds);

            List<String> agentUserIdList = namedParameterJdbcTemplate.queryForList(sql, params, String.class);
            log.info("查询任务的相关人员:{},任务代办人:{}",taskId,agentUserIdList);
            if(CollectionUtils.isNotEmpty(agentUserIdList)){
                agentUserIdList.forEach(agentUserIds -> {
                    // Each agent value is comma-separated and split into single ids, e.g. '7,42'
                    // adds '7' and '42'.
                    Arrays.stream(agentUserIds.split(",")).forEach(agentUserId -> {
                        taskRelevantUserIds.add(agentUserId);
                    });
                });
            }
        }
        return taskRelevantUserIds;
    }

    /**
     * Removes history activity rows by id; the list is expanded into the IN clause.
     */
    public void deleteActivity(List<String> activityIds) {
        String sql = "delete from act_hi_actinst where  ID_ in (:activityIds)";
        Map<String,Object> params = new HashMap<>();
        params.put("activityIds",activityIds);
        namedParameterJdbcTemplate.update(sql, params);
    }

    /**
     * Counts running tasks whose parent is the given task.
     */
    public long countSubTaskCount(String parentTaskId){
        String sql = "select count(1) from ACT_RU_TASK where PARENT_TASK_ID_=?";
        return jdbcTemplate.queryForObject(sql, Long.class, parentTaskId);
    }

    /**
     * Lists activity instances of the process that are offered as reject targets. These are user
     * tasks and parallel gateways whose node config is missing or allows rejection, each with any
     * comment and the comment's author.
     */
    public List<BackNode> queryBackNodes(String processInstanceId) {

        // Tenant and definition key narrow the node-config join; they are bound before the
        // instance id to match the order of the ? placeholders.
        String tenantId = WorkflowUtils.getTenantId();

        String processDefinitionKey = WorkflowUtils.getProcessDefinitionKeyByProcessInstanceId(processInstanceId);

        String sql = "select " +
                "   actInst.ID_ actId," +
                "   actInst.EXECUTION_ID_ executionId," +
                "   actInst.ACT_NAME_ actName," +
                "   actInst.ACT_TYPE_ actType," +
                "   actInst.ACT_ID_ actDefKey," +
                "   actInst.END_TIME_ endTime," +
                "   actInst.DELETE_REASON_ deleteReason," +
                "" +
                "   c.type commentType," +
                "   c.message commentMessage," +
                "" +
                "   u.id userId," +
                "   u.last_name username" +
                " from ACT_RU_ACTINST actInst" +
                " left join wf_comment c" +
                "         on  actInst.TASK_ID_=c.taskId" +
                " left join "+WorkflowUtils.getUserTable()+" u" +
                "         on u.id="+WorkflowUtils.cast_integer_sql("c.userId") +
                " left join wf_task_node_config taskConfig " +
                " on taskConfig.taskDefId = actInst.ACT_ID_ " +
                "    and    taskConfig.tenantId=? " +
                "    and    taskConfig.procDefKey=? " +
                " where    actInst.PROC_INST_ID_=?" +
                "    and    actInst.ACT_TYPE_ in  ('userTask','parallelGateway') " +
                "    and    (taskConfig.supportRejectedTo is null or  taskConfig.supportRejectedTo="+WorkflowUtils.convertBooleanForSql(true)+") " +
                "";

        // On every supported database, completed activities come first by end time and unfinished
        // ones last.
        switch (SpringUtils.getDBType()){
            case MySQL:
                sql = sql + "order by " +
                        " actInst.END_TIME_ is null , " +
                        "actInst.END_TIME_  ASC  " +
                        "";
                break;
            case ORACLE:
                sql = sql + "order by " +
                        " " +
                        "actInst.END_TIME_  ASC nulls last " +
                        "";
                break;
            case POSTGRESQL:
                sql = sql + "order by " +
                        " " +
                        "actInst.END_TIME_  ASC nulls last " +
                        "";
                break;
            default:
                throw new WorkflowException("未对指定数据库类型("+SpringUtils.getDBType()+")进行处理");
        }
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(BackNode.class),tenantId,processDefinitionKey,processInstanceId);
    }

    /**
     * Lists the instance's history activities newest first, each tagged 'green' when ended or
     * 'red' while still open.
     */
    public List<ActInst> queryActInsts(String processInstanceId) {

        String sql = " select " +
                "   EXECUTION_ID_ executionId," +
                "   ACT_ID_ actDefKey," +
                "   ACT_TYPE_ actType," +
                "   DELETE_REASON_ deleteReason," +
                " ";
        switch (SpringUtils.getDBType()){
            case MySQL:
                sql = sql + "   if(END_TIME_ is not null,'green','red') className ";
                break;
            case ORACLE:
                sql = sql + " (case when END_TIME_ is not null then 'green' else 'red' end) className ";
                break;
            case POSTGRESQL:
                sql = sql + " (case when END_TIME_ is not null then 'green' else 'red' end) className ";
                break;
            default:
                throw new WorkflowException("未对指定数据库类型("+SpringUtils.getDBType()+")进行处理");
        }
        sql = sql +
                " from ACT_HI_ACTINST where PROC_INST_ID_=? order by START_TIME_ desc , END_TIME_ desc ";
        return jdbcTemplate.query(sql,new BeanPropertyRowMapper<>(ActInst.class),processInstanceId);
    }

    /**
     * True when the identity-link history has at least one assignee or candidate link between the
     * task and the user.
     */
    public boolean isAssignee(String taskId,String currentUserId){
        String sql = "select count(1) from ACT_HI_IDENTITYLINK where TASK_ID_=? and USER_ID_=? and TYPE_ in ('assignee','candidate')";
        long taskAssigneeCount = jdbcTemplate.queryForObject(sql,Long.class, taskId, currentUserId);
        return taskAssigneeCount>0;
    }

    /**
     * Lists the instance's running tasks the user can handle directly or as an agent. The bound
     * values are the instance id, then the '%,id,%' agent pattern.
     */
    public List<TodoTaskNode> todoTaskIds(String processInstanceId,String currentUserId){
        String sql = "select " +
                "   task.ID_ taskId," +
                "   task.TASK_DEF_KEY_ taskDefKey," +
                "   pd.KEY_ procDefKey" +
                " from ACT_RU_TASK  task" +
                " inner join ACT_RE_PROCDEF pd" +
                " on pd.ID_=task.PROC_DEF_ID_" +
                " where    task.PROC_INST_ID_ = ? " +
                " and" +
                "    ("+WorkflowUtils.isTaskHandlerSql(currentUserId) +
                "       or "+ WorkflowUtils.isTaskAgentSql("?")+
                "   )";
        log.info("可审批任务的SQL:{}",sql);

        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TodoTaskNode.class),processInstanceId,"%,"+currentUserId+",%");
    }

    /**
     * queryForObject needs exactly one running task: none throws EmptyResultDataAccessException
     * and several throw IncorrectResultSizeDataAccessException.
     */
    public String currentTaskId(String processInstanceId){

        String sql = "select " +
                "   task.ID_ taskId" +
                " from ACT_RU_TASK  task" +
                " inner join ACT_RE_PROCDEF pd" +
                " on pd.ID_=task.PROC_DEF_ID_" +
                " where    task.PROC_INST_ID_ = ? ";
        log.info("可审批任务的SQL:{}",sql);
        return jdbcTemplate.queryForObject(sql,String.class,processInstanceId);
    }

    /**
     * Looks for a completed user task that shares an execution with a running task and had the
     * current user as assignee, and returns its definition key, or null if there is none.
     */
    public String canWithdrawTaskDefKey(String procInstId, String currentUserId) {

        String sql = "SELECT  EXECUTION_ID_ executionId ,  ACT_ID_ actDefKey ,  ASSIGNEE_ taskAssignee            " +
                "FROM  ACT_HI_ACTINST hiTask " +
                " WHERE  ACT_TYPE_ = 'userTask'" +
                "  " +
                "  AND END_TIME_ IS NOT NULL" +
                "  " +
                "  AND EXECUTION_ID_ IN (" +
                "      SELECT EXECUTION_ID_" +
                "      FROM ACT_RU_TASK" +
                "      WHERE PROC_INST_ID_ = ?" +
                ")" +
                " ORDER BY  END_TIME_ ASC";

        List<ActInst> actInsts = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ActInst.class), procInstId);
        if(CollectionUtils.isEmpty(actInsts)){
            return null;
        }

        // Rows arrive in ascending end-time order, so later puts overwrite earlier ones and each
        // execution keeps its most recently completed user task.
        Map<String, ActInst> canWithdrawTasks = new HashMap<>();
        for (ActInst actInst : actInsts) {
            canWithdrawTasks.put(actInst.getExecutionId(), actInst);
        }

        // If several executions match the user, the first one the HashMap yields is returned.
        // currentUserId must not be null, because equals is called on it.
        for (ActInst canWithdrawTask : canWithdrawTasks.values()) {
            if (currentUserId.equals(canWithdrawTask.getTaskAssignee())) {
                return canWithdrawTask.getActDefKey();
            }
        }

        return null;
    }

    /**
     * Needs exactly one history row for the id; none or several throw, as with currentTaskId.
     */
    public String getActDefKey(String actId) {
        String sql = "select ACT_ID_ from ACT_HI_ACTINST where ID_=?";
        return jdbcTemplate.queryForObject(sql,String.class,actId);
    }

    /**
     * Reads the string variable named initiator from runtime variables, so only running instances
     * have it; no row throws EmptyResultDataAccessException.
     */
    public String getInitiator(String procInstId) {
        String sql = "select TEXT_  from "+"  ACT_RU_VARIABLE where PROC_INST_ID_=? and NAME_='initiator' and TYPE_='string'";
        return jdbcTemplate.queryForObject(sql,String.class,procInstId);
    }

    /**
     * Builds one TaskInfo per requested instance id, holding the running task's name, id, key and
     * leaders, plus the latest rejection message where it applies. Empty input returns an empty
     * map without querying.
     */
    public HashMap<String,TaskInfo> currentTaskInfos(HashSet<String> procInstIds) {

        if(CollectionUtil.isEmpty(procInstIds)){
            return new HashMap<>();
        }
        String sql = "select " +
                "   task.PROC_INST_ID_ procInstId," +
                "   task.NAME_ taskName," +
                "   task.ID_ taskId," +
                "   task.TASK_DEF_KEY_ taskDefKey," +
                 WorkflowUtils.taskLeaderSql("taskLeaders")+","+
                 WorkflowUtils.taskLeaderSql("id","taskLeaderUserIds")+""+
                " from ACT_RU_TASK task" +
                " where task.PROC_INST_ID_ in (:procInstIds)";

        Map<String,Object> params = new HashMap<>();
        params.put("procInstIds",procInstIds);

        List<TaskInfo> taskInfos = namedParameterJdbcTemplate.query(sql,params, new BeanPropertyRowMapper<>(TaskInfo.class));
        HashMap<String, TaskInfo> currentTaskInfos = new HashMap<>();
        // For an instance with several running tasks, only the last row returned is kept.
        for (TaskInfo taskInfo : taskInfos) {
            currentTaskInfos.put(taskInfo.getProcInstId(),taskInfo);
        }
        // Instances with no running task still get a TaskInfo holding only the id, so callers can
        // look up every requested id.
        for (String procInstId : procInstIds) {
            if(!currentTaskInfos.containsKey(procInstId)){
                TaskInfo taskInfo = new TaskInfo();
                taskInfo.setProcInstId(procInstId);
                currentTaskInfos.put(procInstId,taskInfo);
            }
        }

        // Selects instances whose running task is at key createrSubmit, taken from all instances
        // rather than only the requested ones.
        sql = "select " +
                " rt.PROC_INST_ID_ " +
                "   from " +
                " ACT_RU_TASK rt " +
                "  inner join ACT_HI_ACTINST ha on rt.ID_=ha.TASK_ID_ " +
                "  where rt.TASK_DEF_KEY_='createrSubmit' ";
        List<String> backProcInstIds = jdbcTemplate.queryForList(sql, String.class);
        if(CollectionUtil.isNotEmpty(backProcInstIds)){
            // Comments come newest first, so the break keeps the latest rejection message for each
            // instance. Only requested ids are updated, and each of them has an entry from the
            // loop above.
            sql = "select procInstId,message from  wf_comment where procInstId in (:procInstIds)" +
                    " and type='"+ActionType.REJECTED.name()+"' order by time desc ";
            Map<String,Object> commentParams = new HashMap<>();
            commentParams.put("procInstIds",backProcInstIds);
            List<com.dortera.workflow.entity.Comment> comments = namedParameterJdbcTemplate.query(sql, commentParams, new BeanPropertyRowMapper<>(com.dortera.workflow.entity.Comment.class));
            if(CollectionUtil.isNotEmpty(comments)){
                for (String procInstId : procInstIds) {
                    for (com.dortera.workflow.entity.Comment comment : comments) {
                        if(comment.getProcInstId().equals(procInstId)){
                            currentTaskInfos.get(procInstId).setBackMessage(comment.getMessage());
                            break;
                        }
                    }
                }
            }
        }

        return currentTaskInfos;
    }

    /**
     * DISTINCT counts a user linked both as candidate and as assignee only once.
     */
    public List<String> getTaskLeaders(String taskId) {
        String sql = "select DISTINCT USER_ID_ from ACT_HI_IDENTITYLINK where TASK_ID_=? and TYPE_ in ('candidate','assignee')";
        return jdbcTemplate.queryForList(sql,String.class,taskId);
    }

    /**
     * Returns the assignee of the user task that preceded currentTaskDefKey in the instance's
     * history.
     */
    public String getPreTaskAssignee(String procInstId, String currentTaskDefKey){

        // Sorted by end time ascending, with unfinished tasks placed last.
        String sql = "SELECT\n" +
                "\tACT_ID_ taskDefKey,\n" +
                "\tASSIGNEE_ assignee,\n" +
                "\tEND_TIME_ endTime\n" +
                "FROM\n" +
                "\tACT_HI_ACTINST\n" +
                "WHERE\n" +
                "\tPROC_INST_ID_=?\n" +
                "\tAND ACT_TYPE_='userTask' \n" +
                "ORDER BY\n" +
                "\tCASE WHEN END_TIME_ IS NULL THEN 1 ELSE 0 END,\n" +
                "\tEND_TIME_ ASC";

        List<PreNode> preNodes = jdbcTemplate.query(sql,new BeanPropertyRowMapper<>(PreNode.class),procInstId);

        /** 同一节点可多次到达，取该节点首次出现之前那个节点的处理人；未到达过则取最后一个节点的处理人 */

        log.info("历史节点:{}",preNodes);

        boolean isContain=false;
        for (PreNode preNode : preNodes) {
            if(preNode.getTaskDefKey().equals(currentTaskDefKey)){
                isContain=true;
            }
        }
        // The search starts at index 1 and returns the predecessor of the first match. For keys
        // [A, B, C, B] and current B it returns A's assignee; if the key occurs only at index 0,
        // the result is null.
        if(isContain){
            for (int i = 1; i < preNodes.size(); i++) {
                if(currentTaskDefKey.equals(preNodes.get(i).getTaskDefKey())){
                    return preNodes.get(i-1).getAssignee();
                }
            }
        }else{
            // If the key was never reached, the last row's assignee is returned, which needs at
            // least one user-task row.
            return preNodes.get(preNodes.size()-1).getAssignee();
        }
        return null;
    }

    public List<String> queryExecutionId(String procInstId) {
        String sql = "select EXECUTION_ID_ from ACT_RU_TASK where PROC_INST_ID_=?";
        return jdbcTemplate.queryForList(sql,String.class,procInstId);
    }

    /**
     * Finds the unfinished instance for a business key whose definition id starts with procDefKey
     * and a colon, e.g. key 'leave' gives the pattern 'leave:%'. No row gives null, while more
     * than one row still throws.
     */
    public String queryRunProcInstId(String procDefKey,String businessKey){
        try {
            String sql = "select ID_ from ACT_HI_PROCINST where BUSINESS_KEY_=? and PROC_DEF_ID_ like ? and END_TIME_ is null";
            return jdbcTemplate.queryForObject(sql,String.class,businessKey,procDefKey + ":%");
        }catch (EmptyResultDataAccessException e){
            return null;
        }
    }

    /**
     * Lists the instance's running tasks with id, definition key and assignee.
     */
    public List<RunTask> queryRunTask(String procInstId){
        String sql = "select ID_ id,TASK_DEF_KEY_ taskDefKey,ASSIGNEE_ assignee from ACT_RU_TASK where PROC_INST_ID_=?";
        return jdbcTemplate.query(sql,new BeanPropertyRowMapper<>(RunTask.class),procInstId);
    }

    /**
     * Spring injects both templates through this constructor.
     */
    public WorkflowDao(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }
}
