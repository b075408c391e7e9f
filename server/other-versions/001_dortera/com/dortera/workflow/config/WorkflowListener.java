/*
 * Reacts to Flowable engine events for task creation, task completion and process completion, and
 * forwards each to WorkflowCallBack together with the process definition key and business key.
 * When a task is created without an assignee, its users come from the callback, from fixed user
 * ids, or from the users of fixed roles, according to the node's configuration. The stored
 * instance status in ProcInstDao links the handlers. Completing the first step moves NOTSUBMIT or
 * REJECTED to APPROVING, and process completion turns APPROVING into APPROVED before the final
 * status is reported.
 */
package com.dortera.workflow.config;

import com.dortera.workflow.Constant;
import com.dortera.workflow.WorkflowCallBack;
import com.dortera.workflow.dao.ProcInstDao;
import com.dortera.workflow.dao.UserRoleDao;
import com.dortera.workflow.entity.TaskNodeConfig;
import com.dortera.workflow.enums.AssigneeType;
import com.dortera.workflow.enums.ProcInstStatus;
import com.dortera.workflow.service.TaskNodeConfigService;
import com.dortera.workflow.utils.WorkflowUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.delegate.event.FlowableEngineEntityEvent;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.delegate.event.AbstractFlowableEngineEventListener;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityImpl;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WorkflowListener extends AbstractFlowableEngineEventListener {

    private static final Logger log = LoggerFactory.getLogger(WorkflowListener.class);

    private final TaskService taskService;

    private final RuntimeService runtimeService;

    private final TaskNodeConfigService taskNodeConfigService;

    private final ProcInstDao procInstDao;

    private final UserRoleDao userRoleDao;

    /**
     * Receives every task and process notification and also supplies the user ids for DYNAMIC
     * steps.
     */
    private final WorkflowCallBack workflowCallBack;

    /**
     * 任务创建事件
     *
     * @param event 事件参数
     */
    @Override
    protected void taskCreated(FlowableEngineEntityEvent event) {
        TaskEntity taskEntity = (TaskEntity) event.getEntity();
        // The running instance is queried only for its business key, which each callback below
        // receives.
        ProcessInstance processInstance = runtimeService
                .createProcessInstanceQuery()
                .processInstanceId(taskEntity.getProcessInstanceId())
                .singleResult();
        String procDefKey = WorkflowUtils.getProcessDefinitionKey(taskEntity.getProcessDefinitionId());
        String taskDefKey = taskEntity.getTaskDefinitionKey();
        String businessKey = processInstance.getBusinessKey();
        // Only at the first step: a stored NOTSUBMIT or REJECTED status is reported to the
        // callback again before any assignment happens. Any other status, or none, is not reported
        // here.
        if (Constant.FIRST_TASK_DEF_KEY.equals(taskDefKey)) {
            ProcInstStatus procInstStatus = procInstDao.queryStatus(taskEntity.getProcessInstanceId());
            if (procInstStatus != null && (ProcInstStatus.NOTSUBMIT == procInstStatus || ProcInstStatus.REJECTED == procInstStatus)) {
                workflowCallBack.process(procDefKey, procInstStatus, businessKey);
            }
        }
        // Stays empty when the task already has an assignee, so in that case taskCreated receives
        // an empty set.
        Set<String> taskAssignees = new HashSet<>();
        // isBlank treats a null, empty or whitespace-only assignee as unassigned, and only those
        // tasks read the node configuration.
        if (StringUtils.isBlank(taskEntity.getAssignee())) {
            TaskNodeConfig taskNodeConfig = taskNodeConfigService.queryByDefKey(procDefKey, taskDefKey);
            // The configured type string must match an AssigneeType constant name exactly, because
            // valueOf throws IllegalArgumentException for any other text.
            switch (AssigneeType.valueOf(taskNodeConfig.getAssigneeType())) {
                case DYNAMIC:
                    List<String> userIds = workflowCallBack.taskAssignee(procDefKey, taskDefKey, businessKey);
                    setAssignee(taskEntity.getId(), userIds);
                    taskAssignees.addAll(userIds);
                    log.info("任务节点:{},动态指定用户:{}", taskEntity.getId(), userIds);
                    break;
                case FIXED_USERS:
                    userIds = taskNodeConfig.getAssigneeUserIds();
                    setAssignee(taskEntity.getId(), userIds);
                    taskAssignees.addAll(userIds);
                    log.info("任务节点:{},固定用户:{}", taskEntity.getId(), userIds);
                    break;
                case FIXED_ROLES:
                    List<String> roleIds = taskNodeConfig.getAssigneeRoleIds();
                    // Role ids are turned into the user ids of users holding those roles. Those
                    // users, not the roles, become assignees or candidates.
                    userIds = userRoleDao.queryUserId(roleIds);
                    setAssignee(taskEntity.getId(), userIds);
                    taskAssignees.addAll(userIds);
                    log.info("任务节点:{},固定角色组:{},所在用户:{}", taskEntity.getId(), roleIds, userIds);
                    break;
                // Any other assignee type leaves the task without an assignee or candidates.
                default:
                    break;
            }
        }
        // Called for every created task, whatever branch ran above.
        workflowCallBack.taskCreated(procDefKey, taskDefKey, businessKey, taskAssignees);
    }

    /**
     * 任务完成事件
     *
     * @param event 事件参数
     */
    @Override
    protected void taskCompleted(FlowableEngineEntityEvent event) {
        TaskEntity taskEntity = (TaskEntity) event.getEntity();
        ProcessInstance processInstance = runtimeService
                .createProcessInstanceQuery()
                .processInstanceId(taskEntity.getProcessInstanceId())
                .singleResult();
        String procDefKey = WorkflowUtils.getProcessDefinitionKey(taskEntity.getProcessDefinitionId());
        // The completion is reported before any status change, so the callback still sees the
        // first step as not yet submitted.
        workflowCallBack.taskCompleted(procDefKey, taskEntity.getTaskDefinitionKey(), processInstance.getBusinessKey());
        // Submitting the first step moves a NOTSUBMIT or REJECTED instance to APPROVING and
        // reports that status. Completing it in any other status leaves the stored status
        // unchanged.
        if (Constant.FIRST_TASK_DEF_KEY.equals(taskEntity.getTaskDefinitionKey())) {
            ProcInstStatus procInstStatus = procInstDao.queryStatus(taskEntity.getProcessInstanceId());
            if (procInstStatus != null && (ProcInstStatus.NOTSUBMIT == procInstStatus || ProcInstStatus.REJECTED == procInstStatus)) {
                procInstDao.updateStatus(taskEntity.getProcessInstanceId(), ProcInstStatus.APPROVING);
                String businessKey = processInstance.getBusinessKey();
                workflowCallBack.process(procDefKey, ProcInstStatus.APPROVING, businessKey);
            }
        }
    }

    /**
     * 流程结束事件
     *
     * @param event 事件参数
     */
    @Override
    protected void processCompleted(FlowableEngineEntityEvent event) {
        ExecutionEntityImpl entity = (ExecutionEntityImpl) event.getEntity();
        // Only APPROVING becomes APPROVED. Any other stored status, including null, is passed to
        // the callback unchanged.
        ProcInstStatus procInstStatus = procInstDao.queryStatus(event.getProcessInstanceId());
        if (procInstStatus == ProcInstStatus.APPROVING) {
            procInstStatus = ProcInstStatus.APPROVED;
            procInstDao.updateStatus(event.getProcessInstanceId(), procInstStatus);
        }
        String procDefKey = WorkflowUtils.getProcessDefinitionKey(event.getProcessDefinitionId());
        // Read from the ending execution instead of a new instance query.
        String businessKey = entity.getBusinessKey();
        workflowCallBack.process(procDefKey, procInstStatus, businessKey);
    }

    /**
     * 设置审批人
     *
     * @param taskId  任务ID
     * @param userIds 用户ID列表
     */
    private void setAssignee(String taskId, List<String> userIds) {
        // Duplicates collapse and null ids are dropped. For example, ["u1","u1",null] becomes
        // {"u1"}, and u1 is set as the single assignee. ["u1","u2"] adds both as candidate users
        // with no assignee. An empty or all-null list leaves the task untouched.
        if (CollectionUtils.isNotEmpty(userIds)) {
            Set<String> distinctUserIds = new HashSet<>(userIds);
            distinctUserIds.remove(null);
            if (distinctUserIds.size() > 0) {
                if (distinctUserIds.size() == 1) {
                    taskService.setAssignee(taskId, distinctUserIds.iterator().next());
                } else {
                    distinctUserIds.forEach(id -> taskService.addCandidateUser(taskId, id));
                }
            }
        }
    }

    /**
     * As the only constructor of this component, it is the one Spring uses to inject the engine
     * services, DAOs and callback.
     */
    public WorkflowListener(
            final TaskService taskService,
            final RuntimeService runtimeService,
            final TaskNodeConfigService taskNodeConfigService,
            final ProcInstDao procInstDao,
            final UserRoleDao userRoleDao,
            final WorkflowCallBack workflowCallBack) {
        this.taskService = taskService;
        this.runtimeService = runtimeService;
        this.taskNodeConfigService = taskNodeConfigService;
        this.procInstDao = procInstDao;
        this.userRoleDao = userRoleDao;
        this.workflowCallBack = workflowCallBack;
    }
}
