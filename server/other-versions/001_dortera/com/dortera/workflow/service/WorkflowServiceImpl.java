/*
 * Wraps Flowable's repository, runtime, task and history services with the business rules for
 * deploying, starting, advancing and ending approval workflows, and keeps a ProcInst status row in
 * step through procInstDao. Mutating operations first load the instance or task and reject it when
 * it is missing or suspended. Most of them then write a comment through commentService before
 * changing engine state, so the comment attaches to a task that still exists. startProcess checks
 * the model and variables, starts the instance and completes the first task through complete,
 * which may chain into againComplete. back, invalid and withdraw relocate running activities with
 * the change-activity-state builder, and backNodes rebuilds the list of return targets from
 * history rows.
 */
package com.dortera.workflow.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;

import com.dortera.commons.utils.JwtUtils;
import com.dortera.workflow.CommentInfo;
import com.dortera.workflow.Constant;
import com.dortera.workflow.ProcessInfo;
import com.dortera.workflow.TaskInfo;
import com.dortera.workflow.WorkflowCallBack;
import com.dortera.workflow.dao.ProcDefDao;
import com.dortera.workflow.dao.ProcInstDao;
import com.dortera.workflow.dao.TaskNodeConfigDao;
import com.dortera.workflow.dao.UserDao;
import com.dortera.workflow.dao.WorkflowDao;
import com.dortera.workflow.domain.ActInst;
import com.dortera.workflow.domain.TodoTaskNode;
import com.dortera.workflow.entity.ProcDef;
import com.dortera.workflow.entity.ProcInst;
import com.dortera.workflow.entity.TaskNodeConfig;
import com.dortera.workflow.enums.ActionType;
import com.dortera.workflow.enums.AssigneeType;
import com.dortera.workflow.enums.ProcDefStatus;
import com.dortera.workflow.enums.ProcInstStatus;
import com.dortera.workflow.exception.WorkflowException;
import com.dortera.workflow.payload.ActivateProcDefPayLoad;
import com.dortera.workflow.payload.ActivateProcInstPayload;
import com.dortera.workflow.payload.AddSignPayLoad;
import com.dortera.workflow.payload.BackPayLoad;
import com.dortera.workflow.payload.ChangeTaskAssignessPayLoad;
import com.dortera.workflow.payload.CompletePayLoad;
import com.dortera.workflow.payload.DelegationPayload;
import com.dortera.workflow.payload.InterruptProcInstPayLoad;
import com.dortera.workflow.payload.InvalidProcInstPayload;
import com.dortera.workflow.payload.ProcessStatusChangePayload;
import com.dortera.workflow.payload.TransferPayload;
import com.dortera.workflow.payload.WithdrawPayLoad;
import com.dortera.workflow.utils.WorkflowUtils;
import com.dortera.workflow.vo.BackNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.ExclusiveGateway;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.ParallelGateway;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.UserTask;
import org.flowable.engine.HistoryService;
import org.flowable.engine.IdentityService;
import org.flowable.engine.ManagementService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.flowable.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.flowable.engine.repository.Deployment;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.DelegationState;
import org.flowable.task.api.Task;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Slf4j
@Service
@RequiredArgsConstructor
public class WorkflowServiceImpl {

    /**
     * Flowable engine services; every engine read and state change in this class goes through
     * them.
     */
    private final RepositoryService repositoryService;
    private final RuntimeService runtimeService;
    private final TaskService taskService;
    private final HistoryService historyService;
    private final IdentityService identityService;
    private final ManagementService managementService;

    /**
     * Project DAOs and services that read engine tables and keep the ProcDef, ProcInst,
     * node-config and comment records that sit next to the engine data.
     */
    private final WorkflowDao workflowDao;
    private final ProcDefDao procDefDao;
    private final ProcInstDao procInstDao;
    private final UserDao userDao;
    private final CommentService commentService;
    private final WorkflowCallBack workflowCallBack;
    private final TaskNodeConfigService taskNodeConfigService;
    private final TaskNodeConfigDao taskNodeConfigDao;

    private static final String ADD_SIGN_VARIABLE_NAME = "addSign";
    private static final String ADD_SIGN_BEFORE = "before";
    private static final String ADD_SIGN_AFTER = "after";
    /**
     * Read only by complete, and only when the first node is being completed; it decides whether
     * againComplete runs after the submit step. The placeholder has no default, so the property
     * must be configured for the bean to be created.
     */
    @Value("${workflow.firstTaskAutoComplete}")
    private Boolean firstTaskAutoComplete;

    /**
     * 部署流程
     */
    @Transactional
    public void deploy(long id) {
        // The ProcDef row holds the designed BPMN XML and the name and tenant used for the
        // deployment.
        ProcDef procDef = procDefDao.queryById(id);
        if (procDef == null) {
            throw new WorkflowException("流程定义(id:" + id + ")不存在");
        }
        if (StringUtils.isBlank(procDef.getXml())) {
            throw new WorkflowException("请先设计流程");
        }
        // The checks below run on the parsed model before any state change, so a rejected design
        // leaves both the row and the engine untouched.
        BpmnModel bpmnModel = WorkflowUtils.getBpmnModel(procDef.getXml());
        Process process = bpmnModel.getMainProcess();
        // invalid later takes endEvents.get(0) as its target, which relies on this single end
        // event.
        if (process.findFlowElementsOfType(StartEvent.class).size() != 1) {
            throw new WorkflowException("有且只能有一个开始节点");
        }
        if (process.findFlowElementsOfType(EndEvent.class).size() != 1) {
            throw new WorkflowException("有且只能有一个结束节点");
        }
        // startProcess, complete, withdraw and back all compare task keys against
        // Constant.FIRST_TASK_DEF_KEY, so a model without that node cannot follow the submit path.
        if (process.getFlowElement(Constant.FIRST_TASK_DEF_KEY) == null) {
            throw new WorkflowException("第一个'创建人提交'节点被修改过,请删除流程,重新绘制流程图");
        }
        // For each exclusive gateway, every flow element is scanned, and any sequence flow leaving
        // that gateway without a condition expression rejects the design. A flow meant as a
        // default route is rejected too unless it has an expression.
        List<ExclusiveGateway> exclusiveGateways = process.findFlowElementsOfType(ExclusiveGateway.class);
        Collection<FlowElement> flowElements = process.getFlowElements();
        for (ExclusiveGateway exclusiveGateway : exclusiveGateways) {
            for (FlowElement flowElement : flowElements) {
                if (flowElement instanceof SequenceFlow) {
                    SequenceFlow sequenceFlow = (SequenceFlow) flowElement;
                    if (sequenceFlow.getSourceRef().equals(exclusiveGateway.getId())
                            && StringUtils.isBlank(sequenceFlow.getConditionExpression())) {
                        throw new WorkflowException("请为每个'排他网关'路线设置表达式");
                    }
                }
            }
        }
        List<ParallelGateway> parallelGateways = process.findFlowElementsOfType(ParallelGateway.class);
        if (CollectionUtils.isNotEmpty(parallelGateways)) {
            throw new WorkflowException("工作流不支持并行网关");
        }
        // The row is marked RUNNING before the engine deployment is made; both steps sit inside
        // this one @Transactional method.
        procDef.setState(ProcDefStatus.RUNNING);
        procDefDao.updateById(procDef, CollectionUtil.newArrayList("state"));
        // The resource name ends in .bpmn so the engine parses it as a process, and the tenant id
        // is set so the tenant-scoped key lookup in getProcessDefinition can find it.
        Deployment deploy = repositoryService.createDeployment().name(procDef.getName())
                .addString(procDef.getName() + ".bpmn", procDef.getXml()).tenantId(procDef.getTenantId()).deploy();
        log.info("[工作流]部署流程:{}", deploy);
    }

    /**
     * 启动流程
     */
    @Transactional
    public ProcessInfo startProcess(String processDefinitionKey, String procInstName, String businessKey,
                                    HashMap<String, Object> variables) {
        // User and tenant come from WorkflowUtils; the tenant scopes the definition lookup, the
        // duplicate check and the new instance.
        String currentUserId = WorkflowUtils.getUserId();
        String tenantId = WorkflowUtils.getTenantId();
        Assert.hasText(processDefinitionKey, "流程KEY不能为空");
        Assert.hasText(businessKey, "业务KEY不能为空");
        // Resolves the latest deployed version for this key within the tenant, and throws when
        // none exists.
        ProcessDefinition processDefinition = getProcessDefinition(processDefinitionKey, tenantId);
        if (processDefinition.isSuspended()) {
            throw new WorkflowException("流程已经被挂起,请联系管理员");
        }
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinition.getId());
        Process process = bpmnModel.getMainProcess();
        // Only checks that some variables are given when the model has an exclusive gateway; it
        // does not check which names the gateway conditions use.
        if (process.findFlowElementsOfType(ExclusiveGateway.class).size() > 0
                && (variables == null || variables.isEmpty())) {
            throw new WorkflowException("该流程含有排他网关,启动流程时,请设置流程变量");
        }
        // Duplicate guard: every historic instance with the same business key in this tenant is
        // loaded, and one without an end time counts as still running. Finished instances allow
        // the business key to be started again.
        List<HistoricProcessInstance> pis =
                historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(businessKey)
                        .processInstanceTenantId(tenantId).list();
        if (CollectionUtils.isNotEmpty(pis)) {
            long runCount = pis.stream().filter(pi -> pi.getEndTime() == null).count();
            if (runCount > 0) {
                throw new WorkflowException("该业务已经启动了流程不能重复启动");
            }
        }
        if (!userDao.existUserId(currentUserId)) {
            throw new WorkflowException("用户(id:" + currentUserId + ")不存在,无法发起流程");
        }
        List<UserTask> userTasks = process.findFlowElementsOfType(UserTask.class);
        if (CollectionUtils.isEmpty(userTasks)) {
            throw new WorkflowException("流程图中没有`用户任务节点`,请返回设计");
        }
        // A parallel multi-instance user task takes its assignees from a variable whose name is
        // the task's id, so that key must be in the map.
        for (UserTask userTask : userTasks) {
            if (userTask.getBehavior() instanceof ParallelMultiInstanceBehavior) {
                if (variables == null || !variables.containsKey(userTask.getId())) {
                    throw new WorkflowException("任务(" + userTask.getName() + ")为会签节点，请使用流程变量设置处理人");
                }
            }
        }
        // Blank names are rejected here, and the id-to-name map is used only to name the task in
        // the VARIABLE-assignee error below.
        Map<String, String> userTaskNameMap = new HashMap<>();
        for (UserTask userTask : userTasks) {
            if (StringUtils.isBlank(userTask.getName())) {
                throw new WorkflowException("流程中有节点未设置名称");
            }
            userTaskNameMap.put(userTask.getId(), userTask.getName());
        }
        List<String> userTaskIds = userTasks.stream().map(BaseElement::getId).collect(Collectors.toList());
        // Node configs with assignee type VARIABLE need a variable keyed by the task definition
        // id, the same convention as the multi-instance check above.
        List<TaskNodeConfig> taskNodeConfigs = taskNodeConfigDao.query(processDefinitionKey, userTaskIds);
        for (TaskNodeConfig taskNodeConfig : taskNodeConfigs) {
            if (AssigneeType.VARIABLE.name().equals(taskNodeConfig.getAssigneeType())) {
                if (variables == null || !variables.containsKey(taskNodeConfig.getTaskDefId())) {
                    throw new WorkflowException("任务(" + userTaskNameMap.get(taskNodeConfig.getTaskDefId()) + ")未流程变量设置处理人");
                }
            }
        }
        // Flowable records this authenticated user as the starter of the instance created next.
        identityService.setAuthenticatedUserId(currentUserId);
        ProcessInstance processInstance =
                runtimeService.createProcessInstanceBuilder().processDefinitionKey(processDefinitionKey)
                        .businessKey(businessKey).variables(variables).tenantId(tenantId).start();
        // The ProcInst row mirrors the engine instance by id and starts as APPROVING; later
        // operations update its status by the same instance id.
        ProcInst procInst = new ProcInst();
        procInst.setTenantId(tenantId);
        procInst.setProcInstId(processInstance.getId());
        procInst.setProcInstName(procInstName);
        procInst.setBusinessKey(businessKey);
        procInst.setStatus(ProcInstStatus.APPROVING);
        procInstDao.save(procInst);
        // Relies on the new instance having exactly one task, the first user task; singleResult
        // fails when several match.
        Task task = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).singleResult();
        // Submitting is done by completing the first task at once with firstNode set. complete
        // turns it into a SUBMIT action and, with firstNode true, runs againComplete only when
        // firstTaskAutoComplete is true.
        CompletePayLoad completePayLoad = new CompletePayLoad();
        completePayLoad.setTaskId(task.getId());
        completePayLoad.setComment("创建人提交");
        completePayLoad.setFirstNode(true);
        this.complete(completePayLoad, currentUserId);
        log.info("[工作流]启动流程,业务KEY{},流程实例:{}", businessKey, processInstance);
        ProcessInfo processInfo = new ProcessInfo();
        String procInstId = processInstance.getId();
        processInfo.setProcInstId(procInstId);
        // The status is read back from the row after completion instead of being assumed to still
        // be APPROVING.
        processInfo.setProcInstStatus(procInstDao.query("procInstId", procInstId).getStatus());
        return processInfo;
    }

    /**
     * 流程实例设置变量
     */
    public void setVariables(String procInstId, HashMap<String, Object> variables) {
        // Fails when the instance is missing or suspended; the instance itself is not used
        // further.
        getUnSuspendedProcessInstance(procInstId);
        // The same map is written on each execution id the DAO returns for the instance.
        List<String> executionIds = workflowDao.queryExecutionId(procInstId);
        for (String executionId : executionIds) {
            runtimeService.setVariables(executionId, variables);
        }
    }

    /**
     * 批量查询当前节点信息
     */
    public HashMap<String, TaskInfo> currentTaskInfos(HashSet<String> procInstIds) {
        return workflowDao.currentTaskInfos(procInstIds);
    }

    /**
     * 查询当前节点信息
     */
    public TaskInfo currentTaskInfo(String procInstId) {
        // Wraps the batch query with a one-element set; the result is null when the DAO has no
        // entry for this id.
        HashMap<String, TaskInfo> taskInfos = this.currentTaskInfos(CollUtil.newHashSet(procInstId));
        return taskInfos.get(procInstId);
    }

    /**
     * 执行激活/挂起流程定义
     */
    public void activateProcessDefinition(ActivateProcDefPayLoad activateProcDefPayLoad) {
        String processDefinitionId = activateProcDefPayLoad.getProcessDefinitionId();
        // Only an existence check, which throws when the id is unknown.
        getProcessDefinitionById(processDefinitionId);
        if (activateProcDefPayLoad.getIsSuspended()) {
            // The true flag also suspends or activates the definition's process instances, and the
            // null date applies the change at once.
            repositoryService.suspendProcessDefinitionById(processDefinitionId, true, null);
        } else {
            repositoryService.activateProcessDefinitionById(processDefinitionId, true, null);
        }
    }

    /**
     * 执行激活/挂起流程实例
     */
    public void activateProcessInstance(ActivateProcInstPayload activateProcInstPayload) {
        String processInstanceId = activateProcInstPayload.getProcessInstanceId();
        // Uses the plain lookup, not the unsuspended one, so a suspended instance can still be
        // found and activated.
        getProcessInstance(processInstanceId);
        if (activateProcInstPayload.getIsSuspended()) {
            runtimeService.suspendProcessInstanceById(processInstanceId);
        } else {
            runtimeService.activateProcessInstanceById(processInstanceId);
        }
    }

    /**
     * 中止流程实例
     */
    @Transactional
    public void interruptProcessInstance(InterruptProcInstPayLoad interruptProcInstPayLoad) {
        String currentUserId = JwtUtils.getUserId();
        String tenantId = WorkflowUtils.getTenantId();
        ProcessInstance processInstance = getUnSuspendedProcessInstance(interruptProcInstPayLoad.getProcessInstanceId());
        // The mirror row is set to INTERRUPT before the engine instance is removed.
        procInstDao.updateStatus(interruptProcInstPayLoad.getProcessInstanceId(), ProcInstStatus.INTERRUPT);
        List<Task> currentTasks =
                taskService.createTaskQuery().processInstanceId(interruptProcInstPayLoad.getProcessInstanceId()).list();
        // Comments go on each current task before deletion, because deleting the instance removes
        // its runtime tasks.
        for (Task currentTask : currentTasks) {
            commentService.addComment(currentUserId, ActionType.INTERRUPT,
                    interruptProcInstPayLoad.getProcessInstanceId(), currentTask.getId(),
                    interruptProcInstPayLoad.getComment());
        }
        // The payload comment doubles as the engine's delete reason.
        runtimeService.deleteProcessInstance(interruptProcInstPayLoad.getProcessInstanceId(),
                interruptProcInstPayLoad.getComment());
        // The DAO's last comment for the instance is handed to the callback with the tenant,
        // process key, new status and business key, so the business side can react to the
        // interruption.
        CommentInfo commentInfo = workflowDao.queryLastComment(interruptProcInstPayLoad.getProcessInstanceId());
        workflowCallBack.processStatusChange(ProcessStatusChangePayload.of(tenantId,
                processInstance.getProcessDefinitionKey(), ProcInstStatus.INTERRUPT,
                processInstance.getBusinessKey(), commentInfo));
    }

    /**
     * 完成任务
     */
    @Transactional
    public void complete(CompletePayLoad completePayLoad, String currentUserId) {
        Task task = getUnSuspendedTask(completePayLoad.getTaskId());
        // Action type: AGREE by default, SUBMIT on the first task, and ADMIN_AGREE whenever the
        // payload is an admin one. An admin completing the first task therefore records
        // ADMIN_AGREE.
        ActionType actionType = ActionType.AGREE;
        if (Constant.FIRST_TASK_DEF_KEY.equals(task.getTaskDefinitionKey())) {
            actionType = ActionType.SUBMIT;
        }
        if (completePayLoad.isAdmin()) {
            actionType = ActionType.ADMIN_AGREE;
        }
        // A PENDING task was delegated. resolveTask hands it back to its owner with the variables,
        // a sub-task records the delegate's decision and is completed at once, and the comment
        // goes on that sub-task. The main task stays open for the owner to complete.
        if (DelegationState.PENDING.equals(task.getDelegationState())) {
            taskService.resolveTask(completePayLoad.getTaskId(), completePayLoad.getVariables());
            Task subTask = createSubTask(task.getId(), task, currentUserId);
            taskService.complete(subTask.getId(), null);
            commentService.addComment(currentUserId, actionType, task.getProcessInstanceId(), subTask.getId(),
                    completePayLoad.getComment());
        } else {
            // The task is assigned to the acting user before completion so that history shows who
            // actually approved it.
            taskService.setAssignee(completePayLoad.getTaskId(), currentUserId);
            // A blank comment becomes the default agree text, and the payload is changed in place.
            if (StringUtils.isBlank(completePayLoad.getComment())) {
                completePayLoad.setComment("同意");
            }
            commentService.addComment(currentUserId, actionType, task.getProcessInstanceId(),
                    completePayLoad.getTaskId(), completePayLoad.getComment());
            taskService.complete(completePayLoad.getTaskId(), completePayLoad.getVariables());
            // Equivalent to !firstNode || firstTaskAutoComplete. Normal approvals always try to
            // chain, while the submit from startProcess chains only when the property is true.
            if (!completePayLoad.isFirstNode()
                    || (completePayLoad.isFirstNode() && firstTaskAutoComplete)) {
                this.againComplete(task, currentUserId);
            }
        }
    }

    /**
     * 判断下一个任务是否需要再次审批
     * 如果需要,则自动完成审批操作
     */
    private void againComplete(Task task, String currentUserId) {
        // The next task is looked up on the execution of the task just completed, so a blank
        // execution id ends the check at once.
        String executionId = task.getExecutionId();
        if (StringUtils.isNotBlank(executionId)) {
            while (true) {
                // Each pass takes the one active task on that execution. None means the flow ended
                // or moved to another execution, and the loop stops.
                Task nextTask = taskService.createTaskQuery().executionId(executionId).active().singleResult();
                log.info("[自动完成任务]下一个任务:任务({})", nextTask);
                if (nextTask == null) {
                    return;
                }
                // 获取下一个任务的任务节点配置信息
                String procDefKey = WorkflowUtils.getProcessDefinitionKey(nextTask.getProcessDefinitionId());
                // The node config of the next task decides whether it may be completed
                // automatically.
                TaskNodeConfig taskNodeConfig = taskNodeConfigService.queryByDefKey(procDefKey,
                        nextTask.getTaskDefinitionKey());
                // 如果不支持连续审批,则终止
                if (!taskNodeConfig.isSupportContinuousComplete()) {
                    return;
                }
                // 如果当前节点审批人,也是下一个节点的审批人,则自动完成审批
                List<String> taskRelevantUserIds =
                        workflowDao.taskRelevantUserIds(nextTask.getId(), procDefKey);
                log.info("[自动完成任务]下一个任务任务({})的相关人员:{}", nextTask.getId(), taskRelevantUserIds);
                if (taskRelevantUserIds.contains(currentUserId)) {
                    commentService.addComment(currentUserId, ActionType.AUTO_AGREE,
                            nextTask.getProcessInstanceId(), nextTask.getId(), "当前节点的审批人与上一个节点相同,自动完成审批");
                    taskService.setAssignee(nextTask.getId(), currentUserId);
                    taskService.complete(nextTask.getId());
                } else {
                    break;
                }
            }
        }
    }

    /**
     * 获取流程定义XML
     */
    public Map<String, Object> procDefBpmn(String processDefinitionId) {
        Map<String, Object> result = new HashMap<>();
        // try-with-resources closes the model stream, and the XML is read as UTF-8.
        try (InputStream is = repositoryService.getProcessModel(processDefinitionId)) {
            result.put("xml", IOUtils.toString(is, "utf-8"));
        } catch (IOException e) {
            throw new RuntimeException();
        }
        return result;
    }

    /**
     * 获取流程实例的流程定义XML及活动实例
     */
    public Map<String, Object> procInstBpmn(String processInstanceId) {
        Map<String, Object> result = new HashMap<>();
        // The history lookup is used so that finished instances can also be drawn.
        HistoricProcessInstance processInstance = getHistoricProcessInstance(processInstanceId);
        try (InputStream is = repositoryService.getProcessModel(processInstance.getProcessDefinitionId())) {
            result.put("xml", IOUtils.toString(is, "utf-8"));
            List<ActInst> actInsts = workflowDao.queryActInsts(processInstanceId);
            if (CollectionUtils.isNotEmpty(actInsts)) {
                // Groups activity rows by execution id; the LinkedHashMap keeps groups in the
                // order their first row appears.
                Map<String, List<ActInst>> executions = new LinkedHashMap<>();
                for (ActInst actInst : actInsts) {
                    if (!executions.containsKey(actInst.getExecutionId())) {
                        executions.put(actInst.getExecutionId(), new ArrayList<>());
                    }
                    executions.get(actInst.getExecutionId()).add(actInst);
                }
                for (String executionId : executions.keySet()) {
                    List<ActInst> currentActInsts = executions.get(executionId);
                    // When the first row of a group carries a move-to key, the rows from the start
                    // of the group up to and including the first row with that activity key are
                    // dropped. For example, [A(moveTo=C), B, C, D] keeps only [D]. If no row
                    // matches, the whole group goes.
                    String moveToActDefKey = currentActInsts.get(0).getMoveToActDefKey();
                    if (StringUtils.isNotBlank(moveToActDefKey)) {
                        List<ActInst> deletes = new ArrayList<>();
                        for (ActInst actInst : currentActInsts) {
                            deletes.add(actInst);
                            if (moveToActDefKey.equals(actInst.getActDefKey())) {
                                break;
                            }
                        }
                        // ListUtils.removeAll returns a new list without any element equal to one
                        // in deletes.
                        executions.put(executionId, ListUtils.removeAll(currentActInsts, deletes));
                    }
                }
                // The groups are flattened back into one list in group order. The actInsts key is
                // absent when the DAO returns no rows.
                List<ActInst> list = new ArrayList<>();
                for (List<ActInst> value : executions.values()) {
                    list.addAll(value);
                }
                result.put("actInsts", list);
            }
        } catch (IOException e) {
            throw new RuntimeException();
        }
        return result;
    }

    /**
     * 任务委派
     */
    public void delegation(DelegationPayload delegationPayload) {
        String currentUserId = JwtUtils.getUserId();
        Task task = getUnSuspendedTask(delegationPayload.getTaskId());
        // A task cannot be delegated to the acting user.
        if (delegationPayload.getDelegationUserId().equals(currentUserId)) {
            throw new WorkflowException("委派人不是自己");
        }
        log.info("当前任务的受让人:{}", task.getAssignee());
        // An unassigned task is claimed first so the acting user is its assignee. delegateTask
        // then records that user as owner, and resolveTask in complete hands the task back to
        // them.
        if (StringUtils.isBlank(task.getAssignee())) {
            log.info("拾取任务,任务({}),受让人({})", delegationPayload.getTaskId(), currentUserId);
            taskService.claim(delegationPayload.getTaskId(), currentUserId);
        }
        // A sub-task assigned to the acting user is completed immediately only to hold the
        // DELEGATION comment in history.
        Task subTask = this.createSubTask(task.getId(), task, currentUserId);
        taskService.complete(subTask.getId(), null);
        commentService.addComment(currentUserId, ActionType.DELEGATION, task.getProcessInstanceId(), subTask.getId(),
                delegationPayload.getComment());
        // Sets the delegate as assignee with delegation state PENDING; complete checks that state
        // to resolve instead of finishing the task.
        taskService.delegateTask(delegationPayload.getTaskId(), delegationPayload.getDelegationUserId());
    }

    /**
     * 任务转办
     */
    public void transfer(TransferPayload transferPayload) {
        String currentUserId = JwtUtils.getUserId();
        Task task = getUnSuspendedTask(transferPayload.getTaskId());
        // Transferring to the acting user is rejected.
        if (transferPayload.getTransferUserId().equals(currentUserId)) {
            throw new WorkflowException("转办人不是自己");
        }
        // As in delegation, a completed sub-task carries the TRANSFER comment.
        Task subTask = this.createSubTask(task.getId(), task, currentUserId);
        taskService.complete(subTask.getId(), null);
        commentService.addComment(currentUserId, ActionType.TRANSFER, task.getProcessInstanceId(), subTask.getId(),
                transferPayload.getComment());
        // A direct assignee change with no owner or delegation state, so the new assignee
        // completes the task as a normal approval.
        taskService.setAssignee(transferPayload.getTaskId(), transferPayload.getTransferUserId());
    }

    /**
     * 加签
     */
    @Transactional
    public void addSign(AddSignPayLoad addSignPayLoad) {
        throw new WorkflowException("未实现");
    }

    /**
     * 撤回
     */
    @Transactional
    public void withdraw(WithdrawPayLoad withdrawPayLoad) {
        String currentUserId = JwtUtils.getUserId();
        getUnSuspendedProcessInstance(withdrawPayLoad.getProcessInstanceId());
        // Only active tasks of the instance are moved.
        List<Task> tasks =
                taskService.createTaskQuery().active().processInstanceId(withdrawPayLoad.getProcessInstanceId()).list();
        log.info("可撤回的节点:{}", tasks);
        for (Task task : tasks) {
            // The status check depends only on the target, not on the task, so returning to the
            // first node marks the row NOTSUBMIT once for each task.
            if (Constant.FIRST_TASK_DEF_KEY.equals(withdrawPayLoad.getTargetTaskDefKey())) {
                procInstDao.updateStatus(withdrawPayLoad.getProcessInstanceId(), ProcInstStatus.NOTSUBMIT);
            }
            commentService.addComment(currentUserId, ActionType.REVOKE, withdrawPayLoad.getProcessInstanceId(),
                    task.getId(), withdrawPayLoad.getComment());
            // Each active task is moved from its own activity to the target key in a separate
            // state change, after its REVOKE comment is written.
            runtimeService.createChangeActivityStateBuilder()
                    .processInstanceId(withdrawPayLoad.getProcessInstanceId())
                    .moveActivityIdTo(task.getTaskDefinitionKey(), withdrawPayLoad.getTargetTaskDefKey()).changeState();
        }
    }

    /**
     * 退回
     */
    @Transactional
    public void back(BackPayLoad backPayLoad) {
        String currentUserId = JwtUtils.getUserId();
        // The target activity key is resolved from the activity-instance id the client picked,
        // usually from backNodes.
        String targetTaskDefinitionKey = workflowDao.getActDefKey(backPayLoad.getTargetActInsId());
        getUnSuspendedProcessInstance(backPayLoad.getProcessInstanceId());
        // Returning to the first node marks the row REJECTED; other targets leave the status as it
        // is.
        if (Constant.FIRST_TASK_DEF_KEY.equals(targetTaskDefinitionKey)) {
            procInstDao.updateStatus(backPayLoad.getProcessInstanceId(), ProcInstStatus.REJECTED);
        }
        this.moveTo(ActionType.REJECTED, currentUserId, backPayLoad.getProcessInstanceId(), targetTaskDefinitionKey,
                backPayLoad.getComment());
    }

    /**
     * 移动当前执行任务
     */
    public void moveTo(final ActionType actionType, String currentUserId, String processInstanceId,
                       String targetActDefKey, String comment) {
        getUnSuspendedProcessInstance(processInstanceId);
        // All tasks of the instance are collected. Their activity keys become the sources of the
        // move, and each one first gets the acting user as assignee and the comment for this
        // action.
        List<Task> currentTasks = taskService.createTaskQuery().processInstanceId(processInstanceId).list();
        List<String> currentTaskDefKeys = new ArrayList<>();
        for (Task task : currentTasks) {
            currentTaskDefKeys.add(task.getTaskDefinitionKey());
            taskService.setAssignee(task.getId(), currentUserId);
            commentService.addComment(currentUserId, actionType, processInstanceId, task.getId(), comment);
        }
        log.info("[移动任务节点]当前任务:{},目标任务:{}", currentTaskDefKeys, targetActDefKey);
        // Every current activity is collapsed onto the single target activity in one state change.
        runtimeService.createChangeActivityStateBuilder().processInstanceId(processInstanceId)
                .moveActivityIdsToSingleActivityId(currentTaskDefKeys, targetActDefKey).changeState();
    }

    /**
     * 可退回的节点列表
     */
    public List<BackNode> backNodes(String processInstanceId) {
        // Rows are walked in the order the DAO returns them, and that order drives the grouping
        // below. Only rows with an end time are considered.
        List<BackNode> backNodes = workflowDao.queryBackNodes(processInstanceId);
        List<BackNode> result = new ArrayList<>();
        Set<String> executionIds = new HashSet<>();
        for (int i = 0; i < backNodes.size(); i++) {
            BackNode backNode = backNodes.get(i);
            if (backNode.getEndTime() != null) {
                // A finished user task is a return target in itself; its execution id is recorded
                // so later rows can tell known executions from new ones.
                if ("userTask".equals(backNode.getActType())) {
                    result.add(backNode);
                    executionIds.add(backNode.getExecutionId());
                } else if ("parallelGateway".equals(backNode.getActType())) {
                    backNode.setActName("会签节点");
                    int endIndex = i;
                    boolean isComplete = false;
                    String deleteReason = null;
                    String endGatewayParallelDefKey = null;
                    for (int j = i + 1; j < backNodes.size(); j++) {
                        BackNode nextBackNode = backNodes.get(j);
                        executionIds.add(nextBackNode.getExecutionId());
                        // 删除原因相同时，如果下一个节点产生了新的执行对象，则终止
                        if (deleteReason == null) {
                            endIndex = j;
                            if (StringUtils.isNotBlank(nextBackNode.getDeleteReason())) {
                                deleteReason = nextBackNode.getDeleteReason();
                            }
                        } else {
                            if (deleteReason.equals(nextBackNode.getDeleteReason())) {
                                endIndex = j;
                                if (backNodes.size() > j + 1) {
                                    if (!executionIds.contains(backNodes.get(j + 1).getExecutionId())) {
                                        log.info("--------------->产生了新的流程执行对象");
                                        isComplete = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // 无删除原因时，以结束的并行网关判断会签是否结束
                        if (deleteReason == null) {
                            if (endGatewayParallelDefKey == null) {
                                endIndex = j;
                                if ("parallelGateway".equals(nextBackNode.getActType())) {
                                    endGatewayParallelDefKey = nextBackNode.getActDefKey();
                                }
                            } else {
                                if (endGatewayParallelDefKey.equals(nextBackNode.getActDefKey())) {
                                    endIndex = j;
                                    if (backNodes.size() > j + 1) {
                                        if (executionIds.contains(backNodes.get(j + 1).getExecutionId())) {
                                            log.info("--------------->下一个执行对象和当前执行对象相同");
                                            isComplete = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only complete blocks are offered as targets; the usernames of rows i+1
                    // through endIndex are gathered on the gateway node.
                    if (isComplete) {
                        for (int j = i + 1; j <= endIndex; j++) {
                            BackNode nextBackNode = backNodes.get(j);
                            if (StringUtils.isNotBlank(nextBackNode.getUsername())) {
                                backNode.getUsernames().add(nextBackNode.getUsername());
                            }
                        }
                        result.add(backNode);
                    }
                    // The scan resumes after endIndex whether or not the block completed, so the
                    // block's rows are never read again as separate nodes.
                    i = endIndex;
                }
            }
        }
        // Removes spans the process was already moved back out of: when a later node's move-to key
        // equals an earlier node's activity key, both nodes and everything between them are
        // dropped. For example, [A, B, C(moveTo=A), D] becomes [D].
        if (CollectionUtils.isNotEmpty(result)) {
            List<BackNode> deletes = new ArrayList<>();
            for (int i = 0; i < result.size() - 1; i++) {
                BackNode backNode = result.get(i);
                for (int j = i + 1; j < result.size(); j++) {
                    BackNode nextBackNode = result.get(j);
                    if (backNode.getActDefKey().equals(nextBackNode.getMoveToActDefKey())) {
                        for (int k = i; k <= j; k++) {
                            deletes.add(result.get(k));
                        }
                        i = j;
                    }
                }
            }
            result = ListUtils.removeAll(result, deletes);
        }
        return result;
    }

    /**
     * 变更执行人
     */
    @Transactional
    public void changeTaskAssigness(ChangeTaskAssignessPayLoad changeTaskAssignessPayLoad) {
        String currentUserId = JwtUtils.getUserId();
        Task task = getUnSuspendedTask(changeTaskAssignessPayLoad.getTaskId());
        // The comment is attached to the task under the old assignee, then the assignee is
        // replaced. No check compares the new assignee with the acting user.
        commentService.addComment(currentUserId, ActionType.CHANGE_TASK_ASSIGNESS, task.getProcessInstanceId(),
                changeTaskAssignessPayLoad.getTaskId(), changeTaskAssignessPayLoad.getComment());
        taskService.setAssignee(changeTaskAssignessPayLoad.getTaskId(),
                changeTaskAssignessPayLoad.getNewTaskAssigness());
    }

    /**
     * 作废
     */
    @Transactional
    public void invalid(InvalidProcInstPayload invalidProcInstPayload) {
        String currentUserId = JwtUtils.getUserId();
        ProcessInstance processInstance = getUnSuspendedProcessInstance(invalidProcInstPayload.getProcessInstanceId());
        // The row is marked INVALID before the engine state changes.
        procInstDao.updateStatus(invalidProcInstPayload.getProcessInstanceId(), ProcInstStatus.INVALID);
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processInstance.getProcessDefinitionId());
        Process process = bpmnModel.getMainProcess();
        List<EndEvent> endEvents = process.findFlowElementsOfType(EndEvent.class);
        // deploy allows only one end event, so the first one found is the end event; moving all
        // current tasks there ends the instance through the model instead of deleting it.
        String targetActivityId = endEvents.get(0).getId();
        this.moveTo(ActionType.INVALID, currentUserId, invalidProcInstPayload.getProcessInstanceId(), targetActivityId,
                invalidProcInstPayload.getComment());
    }

    /**
     * Latest version for the key within the tenant, cast to the engine entity type.
     */
    private ProcessDefinitionEntity getProcessDefinition(String processDefinitionKey, String tenantId) {
        ProcessDefinition processDefinition =
                repositoryService.createProcessDefinitionQuery().processDefinitionKey(processDefinitionKey)
                        .processDefinitionTenantId(tenantId).latestVersion().singleResult();
        if (processDefinition == null) {
            throw new WorkflowException("流程定义KEY(" + processDefinitionKey + ")不存在");
        }
        return (ProcessDefinitionEntity) processDefinition;
    }

    /**
     * Looks a definition up by id without a tenant filter.
     */
    private ProcessDefinitionEntity getProcessDefinitionById(String processDefinitionId) {
        ProcessDefinition processDefinition =
                repositoryService.createProcessDefinitionQuery().processDefinitionId(processDefinitionId).singleResult();
        if (processDefinition == null) {
            throw new WorkflowException("流程定义ID(" + processDefinitionId + ")不存在");
        }
        return (ProcessDefinitionEntity) processDefinition;
    }

    /**
     * Runtime query only, so a finished instance counts as missing, which the message reports as
     * absent or already done.
     */
    private ProcessInstance getProcessInstance(String processInstanceId) {
        ProcessInstance processInstance =
                runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            throw new WorkflowException("流程实例(id:" + processInstanceId + ")不存在或已经处理完");
        }
        return processInstance;
    }

    /**
     * Shared guard for the mutating operations: it throws when the instance is missing or
     * suspended.
     */
    private ProcessInstance getUnSuspendedProcessInstance(String processInstanceId) {
        ProcessInstance processInstance = this.getProcessInstance(processInstanceId);
        if (processInstance.isSuspended()) {
            throw new WorkflowException("流程已经挂起,不能操作,请联系管理员'激活'流程");
        }
        return processInstance;
    }

    /**
     * History query, so running and finished instances are both found.
     */
    private HistoricProcessInstance getHistoricProcessInstance(String processInstanceId) {
        HistoricProcessInstance processInstance =
                historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            throw new WorkflowException("流程实例(id:" + processInstanceId + ")不存在");
        }
        return processInstance;
    }

    /**
     * Throws when the task is gone, for example already completed, or when it belongs to a
     * suspended instance.
     */
    private Task getUnSuspendedTask(String taskId) {
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        if (task == null) {
            throw new WorkflowException("任务(id:" + taskId + ")不存在或已经处理完成");
        }
        if (task.isSuspended()) {
            throw new WorkflowException("流程已经挂起,不能操作,请联系管理员'激活'流程");
        }
        return task;
    }

    private HistoricTaskInstance getHistoricTaskInstance(String taskId) {
        HistoricTaskInstance historicTaskInstance =
                historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
        if (historicTaskInstance == null) {
            throw new WorkflowException("任务(id:" + taskId + ")不存在");
        }
        return historicTaskInstance;
    }

    /**
     * Builds a standalone engine task that records an action on a parent task. Callers complete it
     * straight away so it shows up in history with the actor as assignee.
     */
    private Task createSubTask(String rootTaskId, Task parentTask, String assignee) {
        if (parentTask == null) {
            throw new WorkflowException("创建子任务时,父任务不能为空");
        }
        if (StringUtils.isBlank(assignee)) {
            throw new WorkflowException("创建子任务时,任务负责人不能为空");
        }
        // Cast to TaskEntity to set the process instance, definition and tenant fields that the
        // Task interface has no setters for.
        TaskEntity subTask = (TaskEntity) taskService.newTask();
        subTask.setProcessInstanceId(parentTask.getProcessInstanceId());
        subTask.setProcessDefinitionId(parentTask.getProcessDefinitionId());
        subTask.setName(parentTask.getName());
        // rootTaskId, not parentTask's id, becomes the parent; the callers pass the same task for
        // both.
        subTask.setParentTaskId(rootTaskId);
        subTask.setDescription(parentTask.getDescription());
        subTask.setTaskDefinitionKey(parentTask.getTaskDefinitionKey());
        subTask.setAssignee(assignee);
        subTask.setPriority(parentTask.getPriority());
        subTask.setCreateTime(new Date());
        subTask.setTenantId(parentTask.getTenantId());
        taskService.saveTask(subTask);
        // Every leader of the root task is added as a candidate user of the sub-task.
        List<String> taskLeaders = workflowDao.getTaskLeaders(rootTaskId);
        for (String taskLeader : taskLeaders) {
            taskService.addCandidateUser(subTask.getId(), taskLeader);
        }
        return subTask;
    }

    /**
     * 当前待办任务节点的key
     */
    public List<String> currentTaskKeys(String procInstId) {
        String currentUserId = JwtUtils.getUserId();
        // Returns the definition keys of the acting user's to-do tasks in this instance, or an
        // empty list when there are none.
        List<TodoTaskNode> todoTaskNodes = workflowDao.todoTaskIds(procInstId, currentUserId);
        if (CollectionUtils.isNotEmpty(todoTaskNodes)) {
            return todoTaskNodes.stream().map(TodoTaskNode::getTaskDefKey).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * 任务批注信息列表
     */
    public ArrayList<CommentInfo> commentInfos(String procInstId) {
        HistoricProcessInstance historicProcessInstance = getHistoricProcessInstance(procInstId);
        BpmnModel bpmnModel = repositoryService.getBpmnModel(historicProcessInstance.getProcessDefinitionId());
        Process process = bpmnModel.getMainProcess();
        // One entry is created per user task in the model, so the result also lists nodes that
        // have no comment yet.
        List<UserTask> userTasks = process.findFlowElementsOfType(UserTask.class);
        ArrayList<CommentInfo> commentInfos = new ArrayList<>();
        for (UserTask userTask : userTasks) {
            CommentInfo commentInfo = new CommentInfo();
            commentInfo.setTaskName(userTask.getName());
            commentInfo.setTaskDefKey(userTask.getId());
            commentInfos.add(commentInfo);
        }
        // Keyed by task definition id so each DAO row can find its node's entry.
        Map<String, CommentInfo> commentInfoMap =
                commentInfos.stream().collect(Collectors.toMap(CommentInfo::getTaskDefKey, Function.identity()));
        List<CommentInfo> commentInfoList = workflowDao.commentInfos(procInstId);
        // Each DAO row's properties are copied onto its node's entry, so a later row for the same
        // node overwrites an earlier one.
        for (CommentInfo from : commentInfoList) {
            CommentInfo to = commentInfoMap.get(from.getTaskDefKey());
            BeanUtils.copyProperties(from, to);
        }
        return commentInfos;
    }

    /**
     * Like interruptProcessInstance, but it marks the row DELETE, takes the user from
     * WorkflowUtils and sends no status callback.
     */
    @Transactional
    public void deleteProcess(String procInstId, String comment) {
        String currentUserId = WorkflowUtils.getUserId();
        getUnSuspendedProcessInstance(procInstId);
        procInstDao.updateStatus(procInstId, ProcInstStatus.DELETE);
        List<Task> currentTasks = taskService.createTaskQuery().processInstanceId(procInstId).list();
        // Each current task gets a DELETE comment before the instance is removed, and the comment
        // is also the engine's delete reason.
        for (Task currentTask : currentTasks) {
            commentService.addComment(currentUserId, ActionType.DELETE, procInstId, currentTask.getId(), comment);
        }
        runtimeService.deleteProcessInstance(procInstId, comment);
    }

}
