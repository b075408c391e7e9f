/*
 * Hooks into the Flowable engine's events to assign tasks, keep a stored process-instance status
 * up to date and report each step to a business callback. When a task is created without an
 * assignee, user ids are gathered from a process variable and from the node's configured assignee
 * type, then applied through setAssignee. Completing the first task and ending the process both
 * move the status held in procInstDao (NOTSUBMIT or REJECTED to APPROVING, then APPROVING to
 * APPROVED). Every callback result that is non-null and unsuccessful is raised as a
 * WorkflowException from inside the engine event.
 */
package com.dortera.workflow.config;

import cn.hutool.core.collection.CollUtil;

import com.dortera.commons.utils.SpringUtils;
import com.dortera.workflow.CommentInfo;
import com.dortera.workflow.WorkflowCallBack;
import com.dortera.workflow.WorkflowResult;
import com.dortera.workflow.dao.ProcInstDao;
import com.dortera.workflow.dao.UserDao;
import com.dortera.workflow.dao.UserRoleDao;
import com.dortera.workflow.dao.WorkflowDao;
import com.dortera.workflow.entity.TaskNodeConfig;
import com.dortera.workflow.entity.TaskNodeConfigVariableCondition;
import com.dortera.workflow.enums.AssigneeType;
import com.dortera.workflow.enums.ProcInstStatus;
import com.dortera.workflow.exception.WorkflowException;
import com.dortera.workflow.payload.ProcessStatusChangePayload;
import com.dortera.workflow.payload.TaskAssigneePayload;
import com.dortera.workflow.payload.TaskCompletedPayload;
import com.dortera.workflow.payload.TaskCreatedPayload;
import com.dortera.workflow.service.TaskNodeConfigService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.delegate.event.FlowableEngineEntityEvent;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.delegate.event.AbstractFlowableEngineEventListener;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityImpl;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.springframework.stereotype.Component;

import static com.dortera.workflow.Constant.FIRST_TASK_DEF_KEY;
import static com.dortera.workflow.utils.WorkflowUtils.getProcessDefinitionKey;
import static com.dortera.workflow.utils.WorkflowUtils.getTenantId;

/**
 * A Spring bean; Lombok builds a constructor for the final fields below, so every dependency is
 * injected before register runs.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class WorkflowListener extends AbstractFlowableEngineEventListener {

    private final TaskService taskService;
    private final RuntimeService runtimeService;
    private final TaskNodeConfigService taskNodeConfigService;
    private final ProcInstDao procInstDao;
    private final WorkflowDao workflowDao;
    private final UserDao userDao;
    private final WorkflowCallBack workflowCallBack;
    private final UserRoleDao userRoleDao;

    /**
     * 向流程引擎注册本监听器
     */
    @PostConstruct
    public void register() {
        // Adds this bean to the engine's event dispatcher so the overridden taskCreated,
        // taskCompleted and processCompleted methods receive events; nothing else shown here
        // registers it.
        runtimeService.addEventListener(this);
    }

    /**
     * 任务创建
     */
    @Override
    protected void taskCreated(FlowableEngineEntityEvent event) {
        String tenantId = getTenantId();
        TaskEntity taskEntity = (TaskEntity) event.getEntity();
        // The instance supplies the business key and the start user id used by the START_USER and
        // STARTER_LEADER branches.
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(taskEntity.getProcessInstanceId()).singleResult();
        String processDefinitionKey = getProcessDefinitionKey(taskEntity.getProcessDefinitionId());
        String taskDefinitionKey = taskEntity.getTaskDefinitionKey();
        String executionId = taskEntity.getExecutionId();
        String businessKey = processInstance.getBusinessKey();
        //状态流转
        if (FIRST_TASK_DEF_KEY.equals(taskDefinitionKey)) {
            ProcInstStatus procInstStatus = procInstDao.queryStatus(taskEntity.getProcessInstanceId());
            if (procInstStatus != null && (ProcInstStatus.NOTSUBMIT == procInstStatus || ProcInstStatus.REJECTED == procInstStatus)) {
                CommentInfo commentInfo = workflowDao.queryLastComment(taskEntity.getProcessInstanceId());
                WorkflowResult<Void> processStatusChangeWorkflowResult = workflowCallBack.processStatusChange(ProcessStatusChangePayload.of(tenantId, processDefinitionKey, procInstStatus, businessKey, commentInfo));
                log.info("流程状态变化回调-业务返回值：{}", processStatusChangeWorkflowResult);
                // A null result counts as success; only an explicit failure aborts with the
                // callback's message.
                if (processStatusChangeWorkflowResult != null && !processStatusChangeWorkflowResult.isSuccess()) {
                    throw new WorkflowException(processStatusChangeWorkflowResult.getMsg());
                }
            }

        }

        //配置信息
        TaskNodeConfig taskNodeConfig = taskNodeConfigService.queryByDefKey(processDefinitionKey, taskDefinitionKey);

        // A set, so ids found both in the variable and through the config are kept once.
        Set<String> taskAssignees = new HashSet<>();
        // Assignees are resolved only when the engine has not already set one on the task.
        if (StringUtils.isBlank(taskEntity.getAssignee())) {
            // The variable is named after the task definition key and may hold one value or a
            // list; for example ["a","b"] becomes a two-item list that userDao maps to user ids.
            Object variable = runtimeService.getVariable(executionId, taskDefinitionKey);
            if (variable != null) {
                List<Object> list = new ArrayList<>();
                if (variable instanceof List) {
                    ((List<?>) variable).forEach(v -> list.add(v));
                } else {
                    list.add(variable);
                }
                if (CollectionUtils.isNotEmpty(list)) {
                    List<String> userIdList = userDao.queryUserId(list);
                    if (userIdList != null) {
                        taskAssignees.addAll(userIdList);
                    }
                }
                log.info("流程变量传入的值:{},转换成list的值:{},查询出的用户Id:{}", variable, list, taskAssignees);
            }

            //流程配置人员别-没有指定人员
            switch (AssigneeType.valueOf(taskNodeConfig.getAssigneeType())) {
                case DYNAMIC://动态指定人员
                    // A null callback result leaves userIds null, so nothing is added; a failed
                    // result aborts task creation.
                    WorkflowResult<ArrayList<String>> taskAssigneeWorkflowResult = workflowCallBack.taskAssignee(TaskAssigneePayload.of(tenantId, processDefinitionKey, taskDefinitionKey, businessKey, taskNodeConfig.getCustomParams(), taskNodeConfig.getCustomParams2()));
                    log.info("动态指定任务负责人回调-业务返回值：{}", taskAssigneeWorkflowResult);
                    List<String> userIds = null;
                    if (taskAssigneeWorkflowResult != null) {
                        if (taskAssigneeWorkflowResult.isSuccess()) {
                            userIds = taskAssigneeWorkflowResult.getData();
                        } else {
                            throw new WorkflowException(taskAssigneeWorkflowResult.getMsg());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(userIds)) {
                        taskAssignees.addAll(userIds);
                    }
                    log.info("任务节点:{},动态指定用户:{}", taskEntity.getId(), userIds);
                    break;
                case VARIABLE2://流程变量作为条件指定人员
                    // Each condition is evaluated against all execution variables, and every
                    // condition that matches adds its users, so several conditions can contribute.
                    Map<String, Object> variables = runtimeService.getVariables(executionId);
                    userIds = new ArrayList<>();
                    List<TaskNodeConfigVariableCondition> variableConditionList = taskNodeConfig.getVariableConditionList();
                    if (CollectionUtils.isNotEmpty(variableConditionList)) {
                        for (TaskNodeConfigVariableCondition taskNodeConfigVariableCondition : variableConditionList) {
                            if (SpringUtils.expression(taskNodeConfigVariableCondition.getCondition(), variables)) {
                                userIds.addAll(taskNodeConfigVariableCondition.getAssigneeUserIds());
                            }
                        }
                    }
                    if (CollectionUtils.isNotEmpty(userIds)) {
                        taskAssignees.addAll(userIds);
                    }
                    log.info("任务节点:{},使用流程变量作为条件指定人:{}", taskEntity.getId(), userIds);
                    break;
                case FIXED_USERS://固定用户
                    userIds = taskNodeConfig.getAssigneeUserIds();
                    if (CollectionUtils.isNotEmpty(userIds)) {
                        taskAssignees.addAll(userIds);
                    }
                    log.info("任务节点:{},固定用户:{}", taskEntity.getId(), userIds);
                    break;
                case FIXED_ROLES://固定角色组
                    List<String> roleIds = taskNodeConfig.getAssigneeRoleIds();
                    // Role ids are expanded into the user ids that hold those roles.
                    userIds = userRoleDao.queryUserId(roleIds);
                    if (CollectionUtils.isNotEmpty(userIds)) {
                        taskAssignees.addAll(userIds);
                    }
                    log.info("任务节点:{},固定角色组:{},所在用户:{}", taskEntity.getId(), roleIds, userIds);
                    break;
                case START_USER://发起人
                    userIds = new ArrayList<>();
                    // If the start user id is null, setAssignee later drops it from the set.
                    userIds.add(processInstance.getStartUserId());
                    if (CollectionUtils.isNotEmpty(userIds)) {
                        taskAssignees.addAll(userIds);
                    }
                    log.info("任务节点:{},发起人:{}", taskEntity.getId(), userIds);
                    break;
                case STARTER_LEADER://发起人的上级领导
                    // Looked up with the tenant id; having no leader stops task creation with an
                    // error rather than leaving the task unassigned.
                    userIds = userDao.queryLeaderUserId(processInstance.getStartUserId(),tenantId);
                    if (CollUtil.isEmpty(userIds)){
                        throw new WorkflowException("流程发起人未设置上级领导");
                    }
                    taskAssignees.addAll(userIds);
                    log.info("任务节点:{}, 上级领导:{}",taskEntity.getId(),userIds);
                    break;
                default:
                    break;
            }
            // Called only in the no-assignee branch; an existing assignee is never replaced.
            setAssignee(taskEntity.getId(), taskAssignees);
        } else {//指定人员
            // The preset assignee is only reported to the callback below.
            taskAssignees.add(taskEntity.getAssignee());
        }


        // Read after assignment, so the payload carries the comment that was latest when the task
        // was created.
        CommentInfo commentInfo = workflowDao.queryLastComment(taskEntity.getProcessInstanceId());
        // The payload carries the resolved assignee set, which may be empty when no source yields
        // a user.
        WorkflowResult<Void> taskCreatedWorkflowResult = workflowCallBack.taskCreated(TaskCreatedPayload.of(tenantId, processDefinitionKey, taskDefinitionKey, taskEntity.getName(), businessKey, taskAssignees, commentInfo, taskNodeConfig.getCustomParams(), taskNodeConfig.getCustomParams2()));
        log.info("节点创建回调-业务返回值：{}", taskCreatedWorkflowResult);
        if (taskCreatedWorkflowResult != null && !taskCreatedWorkflowResult.isSuccess()) {
            throw new WorkflowException(taskCreatedWorkflowResult.getMsg());
        }
    }

    /**
     * 任务完成
     */
    @Override
    protected void taskCompleted(FlowableEngineEntityEvent event) {
        String tenantId = getTenantId();
        TaskEntity taskEntity = (TaskEntity) event.getEntity();
        // Fetched before the callback, because both the payload and the later status change need
        // the business key.
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(taskEntity.getProcessInstanceId()).singleResult();
        String processDefinitionKey = getProcessDefinitionKey(taskEntity.getProcessDefinitionId());
        TaskNodeConfig taskNodeConfig = taskNodeConfigService.queryByDefKey(processDefinitionKey, taskEntity.getTaskDefinitionKey());
        //调用业务方
        WorkflowResult<Void> taskCompletedWorkflowResult = workflowCallBack.taskCompleted(TaskCompletedPayload.of(tenantId, processDefinitionKey, taskEntity.getTaskDefinitionKey(), taskEntity.getName(), processInstance.getBusinessKey(), taskEntity.getAssignee(), taskNodeConfig.getCustomParams(), taskNodeConfig.getCustomParams2()));
        log.info("节点完成回调-业务返回值：{}", taskCompletedWorkflowResult);
        if (taskCompletedWorkflowResult != null && !taskCompletedWorkflowResult.isSuccess()) {
            throw new WorkflowException(taskCompletedWorkflowResult.getMsg());
        }
        //状态流转
        if (FIRST_TASK_DEF_KEY.equals(taskEntity.getTaskDefinitionKey())) {
            ProcInstStatus procInstStatus = procInstDao.queryStatus(taskEntity.getProcessInstanceId());
            if (procInstStatus != null && (ProcInstStatus.NOTSUBMIT == procInstStatus || ProcInstStatus.REJECTED == procInstStatus)) {
                procInstDao.updateStatus(taskEntity.getProcessInstanceId(), ProcInstStatus.APPROVING);
                String businessKey = processInstance.getBusinessKey();
                CommentInfo commentInfo = workflowDao.queryLastComment(taskEntity.getProcessInstanceId());
                WorkflowResult<Void> processStatusChangeWorkflowResult = workflowCallBack.processStatusChange(ProcessStatusChangePayload.of(tenantId, processDefinitionKey, ProcInstStatus.APPROVING, businessKey, commentInfo));
                log.info("流程状态变化回调-业务返回值：{}", processStatusChangeWorkflowResult);
                if (processStatusChangeWorkflowResult != null && !processStatusChangeWorkflowResult.isSuccess()) {
                    throw new WorkflowException(processStatusChangeWorkflowResult.getMsg());
                }
            }
        }
    }

    /**
     * 流程完成
     */
    @Override
    protected void processCompleted(FlowableEngineEntityEvent event) {
        String tenantId = getTenantId();
        ExecutionEntityImpl entity = (ExecutionEntityImpl) event.getEntity();
        // Only APPROVING is turned into APPROVED; any other stored status, including null, is
        // passed to the callback unchanged.
        ProcInstStatus procInstStatus = procInstDao.queryStatus(event.getProcessInstanceId());
        if (procInstStatus == ProcInstStatus.APPROVING) {
            procInstStatus = ProcInstStatus.APPROVED;
            procInstDao.updateStatus(event.getProcessInstanceId(), procInstStatus);
        }
        String processDefinitionKey = getProcessDefinitionKey(event.getProcessDefinitionId());
        // The business key is read from the ending execution entity, not queried from the runtime
        // service as in the task events.
        String businessKey = entity.getBusinessKey();
        CommentInfo commentInfo = workflowDao.queryLastComment(event.getProcessInstanceId());
        WorkflowResult<Void> processStatusChangeWorkflowResult = workflowCallBack.processStatusChange(ProcessStatusChangePayload.of(tenantId, processDefinitionKey, procInstStatus, businessKey, commentInfo));
        log.info("流程状态变化回调-业务返回值：{}", processStatusChangeWorkflowResult);
        if (processStatusChangeWorkflowResult != null && !processStatusChangeWorkflowResult.isSuccess()) {
            throw new WorkflowException(processStatusChangeWorkflowResult.getMsg());
        }
    }

    /**
     * With one id the task gets a direct assignee; with several, each becomes a candidate and no
     * assignee is set. For example {"u1"} assigns u1, while {"u1","u2"} adds two candidates. An
     * empty set changes nothing.
     */
    private void setAssignee(String taskId, Set<String> userIds) {
        if (CollectionUtils.isNotEmpty(userIds)) {
            // Removes a null id (such as a missing start user) before counting, so a set of only
            // null adds no assignee or candidate.
            userIds.remove(null);
            if (userIds.size() > 0) {
                if (userIds.size() == 1) {
                    taskService.setAssignee(taskId, userIds.iterator().next());
                } else {
                    userIds.forEach(userId -> taskService.addCandidateUser(taskId, userId));
                }
            }
        }
    }
}
