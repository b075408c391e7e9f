/*
 * Validates, deploys and runs approval processes on the Flowable engine, keeping a parallel
 * ProcInst record whose status tracks each instance alongside the engine. startProcess checks the
 * model and the supplied variables, starts an instance under a business key and immediately
 * completes the creator's first task through complete. complete may then hand off to
 * againComplete, which keeps auto-approving following tasks according to per-node configuration
 * and uses backNodes for the history of who already approved. Most task actions write a comment
 * through CommentService before they change engine state. Read methods rebuild the diagram, the
 * node progress and the comment views from engine history and workflowDao queries.
 */
package com.dortera.workflow.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.LocalDateTimeUtil;

import com.dortera.commons.utils.JwtUtils;
import com.dortera.workflow.CommentInfo;
import com.dortera.workflow.Constant;
import com.dortera.workflow.NodeInfo;
import com.dortera.workflow.ProcessInfo;
import com.dortera.workflow.TaskInfo;
import com.dortera.workflow.WorkflowCallBack;
import com.dortera.workflow.WorkflowResult;
import com.dortera.workflow.dao.ProcDefDao;
import com.dortera.workflow.dao.ProcInstDao;
import com.dortera.workflow.dao.TaskNodeConfigDao;
import com.dortera.workflow.dao.UserDao;
import com.dortera.workflow.dao.WorkflowDao;
import com.dortera.workflow.domain.ActInst;
import com.dortera.workflow.domain.Comment;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.ExclusiveGateway;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class WorkflowServiceImpl {
    private final static Logger   log = LoggerFactory.getLogger(WorkflowServiceImpl.class);

    private final RepositoryService       repositoryService;

    private final RuntimeService          runtimeService;

    private final TaskService             taskService;

    private final HistoryService          historyService;

    private final IdentityService         identityService;

    private final ManagementService       managementService;

    /**
     * Custom query source over engine data: execution ids, current task infos, comments, activity
     * instances, rejectable nodes, task leaders and relevant users.
     */
    private final WorkflowDao             workflowDao;

    private final ProcDefDao              procDefDao;

    /**
     * Holds this service's own ProcInst rows; every status change (APPROVING, REJECTED, NOTSUBMIT,
     * INTERRUPT, INVALID, DELETE) is written here next to the engine call that causes it.
     */
    private final ProcInstDao             procInstDao;

    private final UserDao                 userDao;

    private final CommentService          commentService;

    /**
     * Notified only by interruptProcessInstance; a returned result that is not successful turns
     * into a WorkflowException there.
     */
    private final WorkflowCallBack        workflowCallBack;

    /**
     * Supplies the per-node supportContinuousComplete setting that againComplete reads for each
     * next task.
     */
    private final TaskNodeConfigService   taskNodeConfigService;

    private final TaskNodeConfigDao taskNodeConfigDao;

    private final static String   ADD_SIGN_VARIABLE_NAME = "addSign";

    private final static String   ADD_SIGN_BEFORE        = "before";

    private final static String   ADD_SIGN_AFTER         = "after";

    /**
     * When true, completing the creator's first task also tries the continuous-approval chain;
     * when false, only later tasks do.
     */
    @Value("${workflow.firstTaskAutoComplete}")
    private Boolean               firstTaskAutoComplete;

    /**
     * Checks the stored XML against the shapes the rest of this service relies on, then marks the
     * definition RUNNING and deploys it under its tenant; any check failure throws before anything
     * is written.
     */
    @Transactional
    public void deploy(long id) {
        ProcDef procDef = procDefDao.queryById(id);
        if (procDef == null) {
            throw new WorkflowException("流程定义(id:" + id + ")不存在");
        }
        if (StringUtils.isBlank(procDef.getXml())) {
            throw new WorkflowException("请先设计流程");
        }

        BpmnModel bpmnModel = WorkflowUtils.getBpmnModel(procDef.getXml());
        Process process = bpmnModel.getMainProcess();

        // Exactly one start and one end event are required; invalid relies on the single end event
        // as its move target.
        if (process.findFlowElementsOfType(StartEvent.class).size() != 1) {
            throw new WorkflowException("有且只能有一个开始节点");
        }
        if (process.findFlowElementsOfType(EndEvent.class).size() != 1) {
            throw new WorkflowException("有且只能有一个结束节点");
        }
        // The fixed first-task id must survive in the model because startProcess, complete,
        // withdraw and back all branch on Constant.FIRST_TASK_DEF_KEY.
        if (process.getFlowElement(Constant.FIRST_TASK_DEF_KEY) == null) {
            throw new WorkflowException("第一个'创建人提交'节点被修改过,请删除流程,重新绘制流程图");
        }
        // Every sequence flow leaving any exclusive gateway must carry a condition; the scan is
        // gateways times all elements, so a model with 3 gateways and 40 elements makes 120
        // checks.
        List<ExclusiveGateway> exclusiveGateways = process.findFlowElementsOfType(ExclusiveGateway.class);
        Collection<FlowElement> flowElements = process.getFlowElements();
        for (ExclusiveGateway exclusiveGateway : exclusiveGateways) {
            for (FlowElement flowElement : flowElements) {
                if (flowElement instanceof SequenceFlow) {
                    SequenceFlow sequenceFlow = (SequenceFlow) flowElement;
                    if (sequenceFlow.getSourceRef().equals(exclusiveGateway.getId())) {
                        // 排他网关路线
                        if (StringUtils.isBlank(sequenceFlow.getConditionExpression())) {
                            throw new WorkflowException("请为每个'排他网关'路线设置表达式");
                        }
                    }
                }
            }
        }

        // Rejects the model when even one parallel gateway is present.
        List<ParallelGateway> parallelGateways = process.findFlowElementsOfType(ParallelGateway.class);
        if (CollectionUtils.isNotEmpty(parallelGateways)) {
            throw new WorkflowException("工作流不支持并行网关");
        }

        // The state update happens before the engine deployment inside the same transaction, so a
        // deployment that throws also undoes this update.
        procDef.setState(ProcDefStatus.RUNNING);
        procDefDao.updateById(procDef, CollectionUtil.newArrayList("state"));

        // The resource name ends in .bpmn so the engine parses the string as a BPMN model.
        Deployment deploy = repositoryService.createDeployment().name(procDef.getName())
                .addString(procDef.getName() + ".bpmn", procDef.getXml()).tenantId(procDef.getTenantId()).deploy();
        log.info("[工作流]部署流程:{}", deploy);
    }

    /**
     * Validates the definition, the business key and the variables, starts the instance, saves a
     * ProcInst row and then submits the first task as the current user; returns the instance id
     * and its stored status.
     */
    @Transactional
    public ProcessInfo startProcess(String processDefinitionKey,
                                    String procInstName,
                                    String businessKey,
                                    HashMap<String, Object> variables) {
        String currentUserId = WorkflowUtils.getUserId();
        String tenantId = WorkflowUtils.getTenantId();

        Assert.hasText(processDefinitionKey, "流程KEY不能为空");
        Assert.hasText(businessKey, "业务KEY不能为空");

        // Always resolves the latest deployed version for this key within the caller's tenant.
        ProcessDefinition processDefinition = getProcessDefinition(processDefinitionKey, tenantId);
        if (processDefinition.isSuspended()) {
            throw new WorkflowException("流程已经被挂起,请联系管理员");
        }
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinition.getId());
        Process process = bpmnModel.getMainProcess();

        // 检查排他网关
        if (process.findFlowElementsOfType(ExclusiveGateway.class).size() > 0 &&
                (variables == null || variables.isEmpty())) {
            throw new WorkflowException("该流程含有排他网关,启动流程时,请设置流程变量");
        }

        // 业务KEY重复校验
        List<HistoricProcessInstance> pis = historyService.createHistoricProcessInstanceQuery()
                .processInstanceBusinessKey(businessKey).processInstanceTenantId(tenantId).list();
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

        // 对会签节点进行异常判断(Multi > Parallel)
        for (UserTask userTask : userTasks) {

            // A parallel multi-instance user task takes its handlers from a variable named after
            // the task id, so that key must be present.
            if (userTask.getBehavior() instanceof ParallelMultiInstanceBehavior &&
                    (variables == null || !variables.containsKey(userTask.getId()))) {
                throw new WorkflowException("任务(" + userTask.getName() + ")为会签节点，请使用流程变量设置处理人");
            }
        }

        // 节点名称nameMap
        Map<String, String> userTaskNameMap = new HashMap<>();
        // Every user task needs a name; the id-to-name map is used only for the error message
        // below.
        for (UserTask userTask : userTasks) {
            if (StringUtils.isBlank(userTask.getName())) {
                throw new WorkflowException("流程中有节点未设置名称");
            }
            userTaskNameMap.put(userTask.getId(), userTask.getName());
        }

        List<String> userTaskIds = userTasks.stream().map(BaseElement::getId).collect(Collectors.toList());
        // Nodes configured with AssigneeType.VARIABLE also need a variable keyed by their task
        // definition id.
        List<TaskNodeConfig> taskNodeConfigs = taskNodeConfigDao.query(processDefinitionKey,userTaskIds);
        for(TaskNodeConfig taskNodeConfig : taskNodeConfigs){
            if(AssigneeType.VARIABLE.name().equals(taskNodeConfig.getAssigneeType()) && (variables == null || !variables.containsKey(taskNodeConfig.getTaskDefId()))){
                throw new WorkflowException("任务("+userTaskNameMap.get(taskNodeConfig.getTaskDefId())+")未流程变量设置处理人");
            }
        }
        // Makes the engine record the current user as the starter of the instance created next.
        identityService.setAuthenticatedUserId(currentUserId);

        ProcessInstance processInstance = runtimeService.createProcessInstanceBuilder()
                .processDefinitionKey(processDefinitionKey).businessKey(businessKey).variables(variables)
                .tenantId(tenantId).start();

        // The mirror record starts as APPROVING before the first task is completed.
        ProcInst procInst = new ProcInst();

        procInst.setTenantId(tenantId);
        procInst.setProcInstId(processInstance.getId());
        procInst.setProcInstName(procInstName);
        procInst.setBusinessKey(businessKey);
        procInst.setStatus(ProcInstStatus.APPROVING);

        procInstDao.save(procInst);

        // singleResult expects exactly one open task right after start, which is the creator's
        // first node.
        Task task = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId())
                .singleResult();

        // setFirstNode(true) tells complete that this call is the automatic submit, so the chain
        // into againComplete depends on firstTaskAutoComplete.
        CompletePayLoad completePayLoad = new CompletePayLoad();
        completePayLoad.setTaskId(task.getId());
        completePayLoad.setComment("创建人提交");
        completePayLoad.setFirstNode(true);

        complete(completePayLoad, currentUserId);

        log.info("[工作流]启动流程,业务KEY{},流程实例:{}", businessKey, processInstance);

        ProcessInfo processInfo = new ProcessInfo();

        String procInstId = processInstance.getId();

        processInfo.setProcInstId(procInstId);
        // Status is read back from the stored row instead of reusing APPROVING, so any change
        // written during completion is what the caller sees.
        processInfo.setProcInstStatus(procInstDao.query("procInstId", procInstId).getStatus());
        return processInfo;
    }

    /**
     * Rejects missing or suspended instances, then writes the same variable map onto every
     * execution id workflowDao returns for the instance.
     */
    public void setVariables(String procInstId,
                             HashMap<String, Object> variables) {
        getUnSuspendedProcessInstance(procInstId);

        List<String> executionIds = workflowDao.queryExecutionId(procInstId);
        for (String executionId : executionIds) {
            runtimeService.setVariables(executionId, variables);
        }
    }

    public HashMap<String, TaskInfo> currentTaskInfos(HashSet<String> procInstIds) {
        return workflowDao.currentTaskInfos(procInstIds);
    }

    /**
     * Returns null when the DAO map has no entry for this id.
     */
    public TaskInfo currentTaskInfo(String procInstId) {
        HashMap<String, TaskInfo> taskInfos = currentTaskInfos(CollUtil.newHashSet(procInstId));
        return taskInfos.get(procInstId);
    }

    /**
     * Checks the definition exists, then suspends or activates it; true also cascades to its
     * running instances and the null date applies the change at once.
     */
    public void activateProcessDefinition(ActivateProcDefPayLoad activateProcDefPayLoad) {
        String processDefinitionId = activateProcDefPayLoad.getProcessDefinitionId();
        getProcessDefinitionById(processDefinitionId);

        if (activateProcDefPayLoad.getIsSuspended()) {
            repositoryService.suspendProcessDefinitionById(processDefinitionId, true, null);
        } else {
            repositoryService.activateProcessDefinitionById(processDefinitionId, true, null);
        }
    }

    /**
     * Checks the instance is still running, then suspends or activates it according to the flag.
     */
    public void activateProcessInstance(ActivateProcInstPayload activateProcInstPayload) {
        String processInstanceId = activateProcInstPayload.getProcessInstanceId();
        getProcessInstance(processInstanceId);
        if (activateProcInstPayload.getIsSuspended()) {
            runtimeService.suspendProcessInstanceById(processInstanceId);
        } else {
            runtimeService.activateProcessInstanceById(processInstanceId);
        }
    }

    /**
     * Marks the instance INTERRUPT, comments on each open task, deletes the instance with the
     * comment as its delete reason and then reports the status change to workflowCallBack.
     */
    @Transactional
    public void interruptProcessInstance(InterruptProcInstPayLoad interruptProcInstPayLoad) {
        String currentUserId = JwtUtils.getUserId();
        String tenantId = WorkflowUtils.getTenantId();

        // Fetched before deletion so its definition key and business key are still available for
        // the callback below.
        ProcessInstance processInstance = getUnSuspendedProcessInstance(
                interruptProcInstPayLoad.getProcessInstanceId());

        // 更新流程实例状态为已中断
        procInstDao.updateStatus(interruptProcInstPayLoad.getProcessInstanceId(), ProcInstStatus.INTERRUPT);

        List<Task> currentTasks = taskService.createTaskQuery()
                .processInstanceId(interruptProcInstPayLoad.getProcessInstanceId())
                .list();
        // Comments are added per open task before the deletion, while the task ids still exist.
        for (Task currentTask : currentTasks) {
            commentService.addComment(currentUserId, ActionType.INTERRUPT,
                    interruptProcInstPayLoad.getProcessInstanceId(), currentTask.getId(),
                    currentTask.getTaskDefinitionKey(), interruptProcInstPayLoad.getComment());
        }

        runtimeService.deleteProcessInstance(interruptProcInstPayLoad.getProcessInstanceId(),
                interruptProcInstPayLoad.getComment());

        // The last comment, which is the interrupt comment written above, is passed to the
        // callback.
        CommentInfo commentInfo = workflowDao.queryLastComment(interruptProcInstPayLoad.getProcessInstanceId());

        WorkflowResult<Void> processStatusChangeWorkflowResult = workflowCallBack
                .processStatusChange(ProcessStatusChangePayload.of(tenantId, processInstance.getProcessDefinitionKey(),
                        ProcInstStatus.INTERRUPT, processInstance.getBusinessKey(), commentInfo));

        log.info("流程状态变化回调-业务返回值：{}", processStatusChangeWorkflowResult);

        // A null result counts as success; an explicit failure throws with the callback's message,
        // which rolls back the transaction, including the status update.
        if (processStatusChangeWorkflowResult != null && processStatusChangeWorkflowResult.isSuccess() == false) {

            throw new WorkflowException(processStatusChangeWorkflowResult.getMsg());
        }
    }

    /**
     * Completes one task for currentUserId and records the action; a pending delegated task is
     * handed back to its owner instead of being finished.
     */
    @Transactional
    public void complete(CompletePayLoad completePayLoad, String currentUserId) {
        Task task = getUnSuspendedTask(completePayLoad.getTaskId());
        // Action type: SUBMIT on the first node, otherwise AGREE, and ADMIN_AGREE overrides both
        // when the payload says so.
        ActionType actionType = ActionType.AGREE;
        if (Constant.FIRST_TASK_DEF_KEY.equals(task.getTaskDefinitionKey())) {
            actionType = ActionType.SUBMIT;
        }
        if (completePayLoad.isAdmin()) {
            actionType = ActionType.ADMIN_AGREE;
        }
        // PENDING means the task was delegated to this user; resolveTask returns it to the owner
        // with the variables, and the original task stays open.
        if (DelegationState.PENDING.equals(task.getDelegationState())) {
            // 完成委托给本人的任务
            taskService.resolveTask(completePayLoad.getTaskId(), completePayLoad.getVariables());
            // The delegatee's action is recorded on a separate completed subtask, because the main
            // task is not finished here.
            Task subTask = createSubTask(task.getId(), task, currentUserId);
            taskService.complete(subTask.getId(), null);
            commentService.addComment(currentUserId, actionType, task.getProcessInstanceId(), subTask.getId(),
                    subTask.getTaskDefinitionKey(), completePayLoad.getComment());
        } else {
            // Assigning first makes the engine history show the actual approver even on a task
            // claimed by nobody.
            taskService.setAssignee(completePayLoad.getTaskId(), currentUserId);
            if (StringUtils.isBlank(completePayLoad.getComment())) {
                completePayLoad.setComment("同意");
            }
            // The comment is written before completion, while the task is still active.
            commentService.addComment(currentUserId, actionType, task.getProcessInstanceId(),
                    completePayLoad.getTaskId(), task.getTaskDefinitionKey(), completePayLoad.getComment());

            taskService.complete(completePayLoad.getTaskId(), completePayLoad.getVariables());
            // Equivalent to: not the first node, or firstTaskAutoComplete is on; only then are
            // following tasks checked for automatic approval.
            if(! completePayLoad.isFirstNode() || ( completePayLoad.isFirstNode() && firstTaskAutoComplete)){
                // 支持连续审批业务处理
                againComplete(task,currentUserId);
            }
        }
    }

    /**
     * 支持连续审批业务处理
     */
    private void againComplete(Task task,String currentUserId) {
        // Repeatedly finds the single active task on the completed task's execution and
        // auto-completes it while its node config allows; the execution id and currentUserId stay
        // those of the original task throughout.
        if(StringUtils.isBlank(task.getExecutionId()))return;
        while(true) {
            // Only a task on the same execution is found; when none exists, as after the instance
            // ends or after a move onto another execution, the chain stops.
            Task nextTask = taskService.createTaskQuery().executionId(task.getExecutionId()).active().singleResult();
            log.info("[自动完成任务]下一个任务:任务({})",nextTask);
            if(nextTask == null)return;
            String procDefKey = WorkflowUtils.getProcessDefinitionKey(nextTask.getProcessDefinitionId());
            TaskNodeConfig taskNodeConfig = taskNodeConfigService.queryByDefKey(procDefKey,nextTask.getTaskDefinitionKey());
            // Mode 0 means no automatic approval for this node.
            if(taskNodeConfig.getSupportContinuousComplete() == 0)return;
            //获取当前任务的所有相关人员（包括自己）
            List<String> taskRelevantUserIds = workflowDao.taskRelevantUserIds(nextTask.getId(),procDefKey);
            if (CollectionUtils.isEmpty(taskRelevantUserIds))return;
            String approverUserId = "";
            String message = "";
            // Mode 1: auto-complete only if the original approver is among the relevant users.
            // Example: A approves node1, node2 lists [A, B], so A auto-approves node2; node3 lists
            // [C], so the loop stops.
            if(taskNodeConfig.getSupportContinuousComplete() == 1){
                //仅支持：当前节点与前一个节点处理人相同，自动完成
                log.info("[自动完成任务-当前节点处理人与前一节点相同,直接跳过]下一个任务任务({})的相关人员:{}",nextTask.getId(),taskRelevantUserIds);
                if (! taskRelevantUserIds.contains(currentUserId)) {//当前处理人不是下一个节点的相关人，不自动完成
                    return;
                }else{
                    approverUserId = currentUserId;
                    message = "当前节点的审批人与上一个节点相同,自动完成审批";
                }

            }else if(taskNodeConfig.getSupportContinuousComplete() == 2){
                //2:仅支持：当前节点处理人历史已经审批通过，自动完成
                log.info("[自动完成任务-当前节点处理人已经审批过，直接跳过]下一个任务任务({})的相关人员:{}",nextTask.getId(),taskRelevantUserIds);
                List<BackNode> backNodes = backNodes(task.getProcessInstanceId());//获取历史审批人
                if(CollectionUtils.isEmpty(backNodes)) return;
                List<String> approvedUserIdList = backNodes.stream().map(backNode -> backNode.getUserId()).collect(Collectors.toList());
                List<String> intersection = ListUtils.intersection(taskRelevantUserIds, approvedUserIdList);
                if(CollectionUtils.isEmpty(intersection)){ //下一个节点的相关人未审批过
                    return;
                }else{
                    approverUserId = intersection.get(0); //下一个节点的相关人之前审批过，自动完成
                    message = "当前节点的处理人在之前已经审批过,自动完成审批";
                }
            }else{
                throw new RuntimeException("支持连续审批类型（"+taskNodeConfig.getSupportContinuousComplete()+"）配置错误");
            }

            // Records AUTO_AGREE with the chosen approver, assigns the task to that user and
            // completes it; the next loop pass then looks at the task this completion opened.
            commentService.addComment(approverUserId,ActionType.AUTO_AGREE,nextTask.getProcessInstanceId(),nextTask.getId(),nextTask.getTaskDefinitionKey(),message);
            taskService.setAssignee(nextTask.getId(),approverUserId);
            taskService.complete(nextTask.getId());
        }
    }

    /**
     * 流程定义BPMN
     */
    public Map<String, Object> procDefBpmn(String processDefinitionId) {
        Map<String, Object> result = new HashMap<>();
        try (InputStream is = repositoryService.getProcessModel(processDefinitionId)) {

            result.put("xml", IOUtils.toString(is, "utf-8"));
        } catch (IOException e) {
            throw new RuntimeException();
        }
        return result;
    }

    /**
     * 流程实例BPMN
     */
    public Map<String, Object> procInstBpmn(String processInstanceId) {
        Map<String, Object> result = new HashMap<>();
        HistoricProcessInstance processInstance = getHistoricProcessInstance(processInstanceId);
        try (InputStream is = repositoryService.getProcessModel(processInstance.getProcessDefinitionId())) {
            result.put("xml", IOUtils.toString(is, "utf-8"));

            List<ActInst> actInsts = workflowDao.queryActInsts(processInstanceId);
            if (CollectionUtils.isNotEmpty(actInsts)) {

                // 1、按照execution分组
                // 2、每个执行中，若第一条节点有移动目标节点ID，则从前往后移除，直到找到该目标节点

                Map<String, List<ActInst>> executions = new LinkedHashMap<>();
                for (ActInst actInst : actInsts) {
                    if (!executions.containsKey(actInst.getExecutionId())) {
                        executions.put(actInst.getExecutionId(), new ArrayList<>());
                    }
                    executions.get(actInst.getExecutionId()).add(actInst);
                }

                // When a group's first activity carries a move target, everything up to and
                // including the first activity with that key is dropped. Example: [X(move to B),
                // A, B, C] loses X, A and B and keeps [C]; if B never appears, the whole group is
                // dropped.
                for (String executionId : executions.keySet()) {
                    List<ActInst> currentActInsts = executions.get(executionId);
                    String moveToActDefKey = currentActInsts.get(0).getMoveToActDefKey();
                    if (StringUtils.isNotBlank(moveToActDefKey)) {
                        List<ActInst> deletes = new ArrayList<>();
                        for (ActInst actInst : currentActInsts) {
                            deletes.add(actInst);
                            if (moveToActDefKey.equals(actInst.getActDefKey())) {
                                break;
                            }
                        }
                        executions.put(executionId, ListUtils.removeAll(currentActInsts, deletes));
                    }
                }

                // The groups are flattened back into one list in execution order.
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
     * 委托任务
     */
    public void delegation(DelegationPayload delegationPayload) {
        String currentUserId = JwtUtils.getUserId();
        Task task = getUnSuspendedTask(delegationPayload.getTaskId());
        // Throws when the delegate is the current user.
        if (delegationPayload.getDelegationUserId().equals(currentUserId)) {
            throw new WorkflowException("委派人不是自己");
        }

        log.info("当前任务的受让人:{}", task.getAssignee());
        // An unassigned task is claimed first so the current user becomes its assignee, and
        // therefore its owner once it is delegated.
        if (StringUtils.isBlank(task.getAssignee())) {
            log.info("拾取任务,任务({}),受让人({})", delegationPayload.getTaskId(), currentUserId);
            taskService.claim(delegationPayload.getTaskId(), currentUserId);
        }
        Task subTask = createSubTask(task.getId(), task, currentUserId);
        taskService.complete(subTask.getId(), null);
        commentService.addComment(currentUserId, ActionType.DELEGATION, task.getProcessInstanceId(), subTask.getId(),
                subTask.getTaskDefinitionKey(), delegationPayload.getComment());
        // delegateTask puts the task into PENDING state, which complete later detects and resolves
        // back to the owner.
        taskService.delegateTask(delegationPayload.getTaskId(), delegationPayload.getDelegationUserId());
    }

    /**
     * 转办任务(不用拾取)
     */
    public void transfer(TransferPayload transferPayload) {
        String currentUserId = JwtUtils.getUserId();
        Task task = getUnSuspendedTask(transferPayload.getTaskId());
        // Throws when the target user is the current user.
        if (transferPayload.getTransferUserId().equals(currentUserId)) {
            throw new WorkflowException("转办人不是自己");
        }

        // The transferring action is recorded on a completed subtask that shares the node key, so
        // it appears under the same node.
        Task subTask = createSubTask(task.getId(), task, currentUserId);
        taskService.complete(subTask.getId(), null);
        commentService.addComment(currentUserId, ActionType.TRANSFER, task.getProcessInstanceId(), subTask.getId(),
                subTask.getTaskDefinitionKey(), transferPayload.getComment());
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
     * 撤销
     */
    @Transactional
    public void withdraw(WithdrawPayLoad withdrawPayLoad) {
        String currentUserId = JwtUtils.getUserId();
        getUnSuspendedProcessInstance(withdrawPayLoad.getProcessInstanceId());

        List<Task> tasks = taskService.createTaskQuery().active()
                .processInstanceId(withdrawPayLoad.getProcessInstanceId()).list();
        log.info("可撤回的节点:{}", tasks);
        for (Task task : tasks) {
            // Withdrawing to the creator's first node sets the instance to NOTSUBMIT; the check
            // runs once per active task and writes the same status each time.
            if (Constant.FIRST_TASK_DEF_KEY.equals(withdrawPayLoad.getTargetTaskDefKey())) {
                procInstDao.updateStatus(withdrawPayLoad.getProcessInstanceId(), ProcInstStatus.NOTSUBMIT);
            }
            commentService.addComment(currentUserId, ActionType.REVOKE, withdrawPayLoad.getProcessInstanceId(),
                    task.getId(), task.getTaskDefinitionKey(), withdrawPayLoad.getComment());
            // Each active task's activity is moved on its own, so two parallel tasks produce two
            // separate state changes.
            runtimeService.createChangeActivityStateBuilder()
                    .processInstanceId(withdrawPayLoad.getProcessInstanceId())
                    .moveActivityIdTo(task.getTaskDefinitionKey(), withdrawPayLoad.getTargetTaskDefKey())
                    .changeState();
        }
    }

    /**
     * 驳回
     */
    @Transactional
    public void back(BackPayLoad backPayLoad, String currentUserId) {
        // The target node key is resolved from the activity instance id before any instance check
        // runs.
        String targetTaskDefinitionKey = workflowDao.getActDefKey(backPayLoad.getTargetActInsId());

        getUnSuspendedProcessInstance(backPayLoad.getProcessInstanceId());
        // Rejecting to the first node marks the instance REJECTED; other targets leave the stored
        // status unchanged.
        if (Constant.FIRST_TASK_DEF_KEY.equals(targetTaskDefinitionKey)) {
            procInstDao.updateStatus(backPayLoad.getProcessInstanceId(), ProcInstStatus.REJECTED);
        }
        moveTo(ActionType.REJECTED, currentUserId, backPayLoad.getProcessInstanceId(), targetTaskDefinitionKey,
                backPayLoad.getComment());
    }

    /**
     * Shared by back and invalid: every current task is assigned to the acting user and commented,
     * then all of them are collapsed onto the one target activity.
     */
    public void moveTo(ActionType actionType,
                       String currentUserId,
                       String processInstanceId,
                       String targetActDefKey,
                       String comment) {
        getUnSuspendedProcessInstance(processInstanceId);
        List<Task> currentTasks = taskService.createTaskQuery().processInstanceId(processInstanceId).list();
        List<String> currentTaskDefKeys = new ArrayList<>();

        for (Task task : currentTasks) {
            currentTaskDefKeys.add(task.getTaskDefinitionKey());
            // Assigning before the move makes the engine history attribute the ended tasks to the
            // acting user.
            taskService.setAssignee(task.getId(), currentUserId);
            commentService.addComment(currentUserId, actionType, processInstanceId, task.getId(),
                    task.getTaskDefinitionKey(), comment);
        }
        log.info("[移动任务节点]当前任务:{},目标任务:{}", currentTaskDefKeys, targetActDefKey);

        // All current activities go in one change, so parallel branches end together at the single
        // target.
        runtimeService.createChangeActivityStateBuilder().processInstanceId(processInstanceId)
                .moveActivityIdsToSingleActivityId(currentTaskDefKeys, targetActDefKey).changeState();
    }

    /**
     * Builds the list of earlier nodes an instance can return to from finished activity rows,
     * folding each countersign block into one entry, then removing stretches that were later moved
     * back over.
     */
    public List<BackNode> backNodes(String processInstanceId) {
        List<BackNode> backNodes = workflowDao.queryBackNodes(processInstanceId);
        List<BackNode> result = new ArrayList<>();
        Set<String> executionIds = new HashSet<>();
        for (int i = 0; i < backNodes.size(); i++) {
            BackNode backNode = backNodes.get(i);
            // Rows without an end time are still active and never offered.
            if (backNode.getEndTime() == null) {
                continue;
            }
            // A finished user task is kept as is, and its execution id is remembered so that later
            // blocks can tell known executions from new ones.
            if ("userTask".equals(backNode.getActType())) {
                result.add(backNode);
                executionIds.add(backNode.getExecutionId());
            } else if ("parallelGateway".equals(backNode.getActType())) {
                backNode.setActName("会签节点");
                int endIndex = i;
                boolean isComplete = false;
                String deleteReason = null;
                // 有关联的结束网关ID
                String endGatewayParallelDefKey = null;
                for (int j = i + 1; j < backNodes.size(); j++) {
                    BackNode nextBackNode = backNodes.get(j);
                    executionIds.add(nextBackNode.getExecutionId());
                    // Until a delete reason appears, each row extends the block; the first row
                    // with a non-blank delete reason fixes the reason that marks an interrupted
                    // block.
                    if (deleteReason == null) {//第一次进来判断，当前会签结束节点是否有删除原因
                        endIndex = j;
                        if (StringUtils.isNotBlank(nextBackNode.getDeleteReason())) {
                            deleteReason = nextBackNode.getDeleteReason();
                        }
                    } else if (deleteReason.equals(nextBackNode.getDeleteReason())) {//如果有删除原因，但是还未出会签节点
                        endIndex = j;
                        if (backNodes.size() > j + 1 && !executionIds.contains(backNodes.get(j + 1).getExecutionId())) {
                            log.info("--------------->产生了新的流程执行对象");
                            isComplete = true;
                            break;
                        }
                    }
                    // With no delete reason, the first later parallel gateway is taken as the
                    // closing gateway; rows with its key extend the block, which is complete when
                    // the next row's execution is already known.
                    if (deleteReason == null) {
                        if (endGatewayParallelDefKey == null) {
                            endIndex = j;
                            if ("parallelGateway".equals(nextBackNode.getActType())) {
                                endGatewayParallelDefKey = nextBackNode.getActDefKey();
                            }
                        } else if (endGatewayParallelDefKey.equals(nextBackNode.getActDefKey())) {
                            endIndex = j;
                            if (backNodes.size() > j + 1 && executionIds.contains(backNodes.get(j + 1).getExecutionId())) {
                                log.info("--------------->下一个执行对象和当前执行对象相同");
                                isComplete = true;
                                break;
                            }
                        }
                    }
                }
                // Only a completed block is offered: the gateway row collects the usernames of all
                // rows inside it. An incomplete block is skipped but still jumped over.
                if (isComplete) {
                    for (int j = i + 1; j <= endIndex; j++) {
                        BackNode nextBackNode = backNodes.get(j);
                        if (StringUtils.isNotBlank(nextBackNode.getUsername())) {
                            backNode.getUsernames().add(nextBackNode.getUsername());
                        }
                    }
                    result.add(backNode);
                }
                i = endIndex;
            }
        }

        // If a later entry moved to an earlier entry's node, both and everything between are
        // dropped. Example: [A, B, C(move to A), A2] becomes [A2].
        if (CollectionUtils.isNotEmpty(result)) {
            List<BackNode> deletes = new ArrayList<>();
            for (int i = 0; i < result.size() - 1; i++) {
                BackNode backNode = result.get(i);
                for (int j = i + 1; j < result.size(); j++) {
                    BackNode nextBackNode = result.get(j);
                    if (backNode.getActDefKey().equals(nextBackNode.getMoveToActDefKey())) {
                        for (int k = i; k <= j; k++) {
                            // 经过移动或者回撤的需要删除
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
     * Records the reassignment comment on the task and then sets the new assignee directly.
     */
    @Transactional
    public void changeTaskAssigness(ChangeTaskAssignessPayLoad changeTaskAssignessPayLoad) {
        String currentUserId = JwtUtils.getUserId();
        Task task = getUnSuspendedTask(changeTaskAssignessPayLoad.getTaskId());
        commentService.addComment(currentUserId, ActionType.CHANGE_TASK_ASSIGNESS, task.getProcessInstanceId(),
                changeTaskAssignessPayLoad.getTaskId(), task.getTaskDefinitionKey(),
                changeTaskAssignessPayLoad.getComment());

        taskService.setAssignee(changeTaskAssignessPayLoad.getTaskId(),
                changeTaskAssignessPayLoad.getNewTaskAssigness());
    }

    /**
     * Marks the instance INVALID and moves every current task to the single end event, so the
     * instance finishes there instead of being deleted as in interruptProcessInstance and
     * deleteProcess.
     */
    @Transactional
    public void invalid(InvalidProcInstPayload invalidProcInstPayload) {
        String currentUserId = JwtUtils.getUserId();
        ProcessInstance processInstance = getUnSuspendedProcessInstance(invalidProcInstPayload.getProcessInstanceId());

        // 更新流程实例状态为'已作废'
        procInstDao.updateStatus(invalidProcInstPayload.getProcessInstanceId(), ProcInstStatus.INVALID);

        BpmnModel bpmnModel = repositoryService.getBpmnModel(processInstance.getProcessDefinitionId());
        Process process = bpmnModel.getMainProcess();
        List<EndEvent> endEvents = process.findFlowElementsOfType(EndEvent.class);
        // deploy allows exactly one end event, so the first one found is that event.
        String targetActivityId = endEvents.get(0).getId();

        moveTo(ActionType.INVALID, currentUserId, invalidProcInstPayload.getProcessInstanceId(), targetActivityId,
                invalidProcInstPayload.getComment());
    }

    /**
     * Latest version for the key within the tenant; the cast lets callers use entity-level fields.
     */
    private ProcessDefinitionEntity getProcessDefinition(String processDefinitionKey, String tenantId) {
        ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery()
                .processDefinitionKey(processDefinitionKey).processDefinitionTenantId(tenantId).latestVersion()
                .singleResult();
        if (processDefinition == null) {
            throw new WorkflowException("流程定义KEY(" + processDefinitionKey + ")不存在");
        }
        return (ProcessDefinitionEntity) processDefinition;
    }

    private ProcessDefinitionEntity getProcessDefinitionById(String processDefinitionId) {
        ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery()
                .processDefinitionId(processDefinitionId).singleResult();
        if (processDefinition == null) {
            throw new WorkflowException("流程定义ID(" + processDefinitionId + ")不存在");
        }
        return (ProcessDefinitionEntity) processDefinition;
    }

    /**
     * Queries only running instances, so an ended instance produces the same not-found error as a
     * missing one.
     */
    public ProcessInstance getProcessInstance(String processInstanceId) {
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                .processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            throw new WorkflowException("流程实例(id:" + processInstanceId + ")不存在或已经处理完");
        }
        return processInstance;
    }

    /**
     * Gate used before every mutating instance action: missing, ended or suspended instances
     * throw.
     */
    private ProcessInstance getUnSuspendedProcessInstance(String processInstanceId) {
        ProcessInstance processInstance = getProcessInstance(processInstanceId);
        if (processInstance.isSuspended()) {
            throw new WorkflowException("流程已经挂起,不能操作,请联系管理员'激活'流程");
        }
        return processInstance;
    }

    private HistoricProcessInstance getHistoricProcessInstance(String processInstanceId) {
        HistoricProcessInstance processInstance = historyService.createHistoricProcessInstanceQuery()
                .processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            throw new WorkflowException("流程实例(id:" + processInstanceId + ")不存在");
        }
        return processInstance;
    }

    /**
     * Gate used before every task action: missing, completed or suspended tasks throw.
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
        HistoricTaskInstance historicTaskInstance = historyService.createHistoricTaskInstanceQuery()
                .taskId(taskId).singleResult();
        if (historicTaskInstance == null) {
            throw new WorkflowException("任务(id:" + taskId + ")不存在");
        }
        return historicTaskInstance;
    }

    /**
     * Creates a standalone task that copies the parent's instance, definition, name, node key,
     * priority and tenant, so a comment written on it shows up under the parent's node; rootTaskId
     * becomes its parent task id.
     */
    private Task createSubTask(String rootTaskId,
                               Task parentTask,
                               String assignee) {
        if (parentTask == null) {
            throw new WorkflowException("创建子任务时,父任务不能为空");
        }
        if (StringUtils.isBlank(assignee)) {
            throw new WorkflowException("创建子任务时,任务负责人不能为空");
        }

        TaskEntity subTask = (TaskEntity) taskService.newTask();
        subTask.setProcessInstanceId(parentTask.getProcessInstanceId());
        subTask.setProcessDefinitionId(parentTask.getProcessDefinitionId());
        subTask.setName(parentTask.getName());
        subTask.setParentTaskId(rootTaskId);
        subTask.setDescription(parentTask.getDescription());
        subTask.setTaskDefinitionKey(parentTask.getTaskDefinitionKey());
        subTask.setAssignee(assignee);
        subTask.setPriority(parentTask.getPriority());
        subTask.setCreateTime(new Date());
        subTask.setTenantId(parentTask.getTenantId());
        taskService.saveTask(subTask);
        // The root task's leaders from workflowDao become candidate users of the subtask.
        List<String> taskLeaders = workflowDao.getTaskLeaders(rootTaskId);
        for (String taskLeader : taskLeaders) {

            taskService.addCandidateUser(subTask.getId(), taskLeader);
        }
        return subTask;
    }

    /**
     * Returns the node keys of the current user's open tasks in this instance, or an empty list
     * when there are none.
     */
    public List<String> currentTaskKeys(String procInstId) {
        String currentUserId = JwtUtils.getUserId();
        List<TodoTaskNode> todoTaskNodes = workflowDao.todoTaskIds(procInstId, currentUserId);
        if (CollectionUtils.isNotEmpty(todoTaskNodes)) {
            return todoTaskNodes.stream().map(TodoTaskNode::getTaskDefKey).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Returns one entry per user task in model order, filled from the DAO's comment rows keyed by
     * node; later rows for the same node overwrite earlier ones.
     */
    public ArrayList<CommentInfo> commentInfos(String procInstId) {
        HistoricProcessInstance historicProcessInstance = getHistoricProcessInstance(procInstId);
        BpmnModel bpmnModel = repositoryService.getBpmnModel(historicProcessInstance.getProcessDefinitionId());
        Process process = bpmnModel.getMainProcess();

        List<UserTask> userTasks = process.findFlowElementsOfType(UserTask.class);

        ArrayList<CommentInfo> commentInfos = new ArrayList<CommentInfo>();

        for (UserTask userTask : userTasks) {
            CommentInfo commentInfo = new CommentInfo();
            commentInfo.setTaskName(userTask.getName());
            commentInfo.setTaskDefKey(userTask.getId());
            commentInfos.add(commentInfo);
        }

        // User task ids are unique within a BPMN process, so toMap gets no duplicate keys here.
        Map<String, CommentInfo> commentInfoMap = commentInfos.stream().collect(Collectors.toMap(CommentInfo::getTaskDefKey, Function.identity()));


        List<CommentInfo> commentInfoList = workflowDao.commentInfos(procInstId);

        for (CommentInfo from : commentInfoList) {
            CommentInfo to = commentInfoMap.get(from.getTaskDefKey());
            BeanUtils.copyProperties(from, to);
        }
        return commentInfos;
    }

    /**
     * 删除流程实例
     */
    @Transactional
    public void deleteProcess(String procInstId, String comment) {
        String currentUserId = WorkflowUtils.getUserId();
        getUnSuspendedProcessInstance(procInstId);
        // 更新流程实例状态为已删除
        procInstDao.updateStatus(procInstId, ProcInstStatus.DELETE);

        List<Task> currentTasks = taskService.createTaskQuery().processInstanceId(procInstId)
                .list();
        for (Task currentTask : currentTasks) {
            commentService.addComment(currentUserId, ActionType.DELETE,
                    procInstId, currentTask.getId(),
                    currentTask.getTaskDefinitionKey(), comment);
        }
        runtimeService.deleteProcessInstance(procInstId, comment);
    }

    /**
     * 流程实例运行节点信息
     */
    public NodeInfo nodeInfo(String procInstId) {
        HistoricProcessInstance historicProcessInstance = getHistoricProcessInstance(procInstId);
        BpmnModel bpmnModel = repositoryService.getBpmnModel(historicProcessInstance.getProcessDefinitionId());
        Process process = bpmnModel.getMainProcess();

        Collection<FlowElement> flowElements = topologicalSort(process);
        NodeInfo nodeInfo = new NodeInfo();
        List<NodeInfo.Node> nodeList = new ArrayList<>();
        for (FlowElement flowElement : flowElements) {
            if (flowElement instanceof UserTask || flowElement instanceof EndEvent) {
                NodeInfo.Node node = new NodeInfo.Node();
                node.setNodeKey(flowElement.getId());
                node.setNodeName(flowElement.getName());
                // The end node is relabelled and takes the instance end time, which stays null
                // while the instance runs.
                if (flowElement instanceof EndEvent) {
                    node.setNodeName("审批完成");

                    node.setLastOptTime(LocalDateTimeUtil.of(historicProcessInstance.getEndTime()));
                }
                nodeList.add(node);
            }
        }
        List<Comment> comments = workflowDao.comments(procInstId);
        if (CollectionUtils.isNotEmpty(comments)) {
            Map<String, NodeInfo.Node> nodeMap = nodeList.stream().collect(Collectors.toMap(NodeInfo.Node::getNodeKey, Function.identity()));
            // Comments are applied in DAO order, so the last comment per node sets its last actor
            // and time.
            for (Comment comment : comments) {
                if (nodeMap.containsKey(comment.getTaskKey())) {
                    NodeInfo.Node node = nodeMap.get(comment.getTaskKey());
                    node.setLastOptUserName(comment.getUserName());
                    node.setLastOptTime(LocalDateTimeUtil.of(comment.getTime()));
                }
            }
        }
        // Finished instance: Integer.MAX_VALUE puts every node before the current index.
        if (historicProcessInstance.getEndTime() != null) {
            nodeInfo.setCurrentNodeIndex(Integer.MAX_VALUE);
        } else if (CollectionUtils.isNotEmpty(comments)) {

            // Otherwise the node of the last comment with a task key is current; indexOf gives -1
            // if that key is not among the listed nodes.
            String lastTaskKey = null;
            for (Comment comment : comments) {
                if (StringUtils.isNotBlank(comment.getTaskKey())) {
                    lastTaskKey = comment.getTaskKey();
                }
            }
            List<String> nodeKeyList = nodeList.stream().map(node -> node.getNodeKey()).collect(Collectors.toList());
            nodeInfo.setCurrentNodeIndex(nodeKeyList.indexOf(lastTaskKey));
        } else {
            nodeInfo.setCurrentNodeIndex(0);
        }
        nodeInfo.setNodes(nodeList);
        return nodeInfo;
    }

    // 拓扑排序算法
    private static List<FlowElement> topologicalSort(Process process) {
        List<FlowElement> sortedElements = new ArrayList<>();
        Map<FlowNode, Integer> inDegrees = new HashMap<>();

        // 初始化节点的入度
        for (FlowElement element : process.getFlowElements()) {
            if (element instanceof FlowNode) {
                inDegrees.put((FlowNode) element, 0);
            }
        }

        // 计算节点的入度
        for (FlowElement element : process.getFlowElements()) {
            if (element instanceof FlowNode) {
                FlowNode node = (FlowNode) element;
                for (SequenceFlow sequenceFlow : node.getOutgoingFlows()) {
                    FlowNode targetNode = (FlowNode) sequenceFlow.getTargetFlowElement();
                    inDegrees.put(targetNode, inDegrees.get(targetNode) + 1);
                }
            }
        }

        // 拓扑排序算法
        Queue<FlowNode> queue = new LinkedList<>();
        // Start nodes come from HashMap iteration, so their relative order is not fixed.
        for (FlowNode element : inDegrees.keySet()) {
            if (inDegrees.get(element) == 0) {
                queue.add(element);
            }
        }

        while (!queue.isEmpty()) {
            FlowNode currentNode = queue.poll();
            sortedElements.add(currentNode);
            for (SequenceFlow sequenceFlow : currentNode.getOutgoingFlows()) {
                FlowNode targetNode = (FlowNode) sequenceFlow.getTargetFlowElement();
                // Each emitted node lowers its targets' in-degree by one, and a target joins the
                // queue when the count reaches zero.
                inDegrees.put(targetNode, inDegrees.get(targetNode) - 1);
                if (inDegrees.get(targetNode) == 0) {
                    queue.add(targetNode);
                }
            }
        }

        return sortedElements;
    }

    public WorkflowServiceImpl(final RepositoryService repositoryService,
                               final RuntimeService runtimeService,
                               final TaskService taskService,
                               final HistoryService historyService,
                               final IdentityService identityService,
                               final ManagementService managementService,
                               final WorkflowDao workflowDao,
                               final ProcDefDao procDefDao,
                               final ProcInstDao procInstDao,
                               final UserDao userDao,
                               final CommentService commentService,
                               final WorkflowCallBack workflowCallBack,
                               final TaskNodeConfigService taskNodeConfigService,
                               final TaskNodeConfigDao taskNodeConfigDao) {
        this.repositoryService = repositoryService;
        this.runtimeService = runtimeService;
        this.taskService = taskService;
        this.historyService = historyService;
        this.identityService = identityService;
        this.managementService = managementService;
        this.workflowDao = workflowDao;
        this.procDefDao = procDefDao;
        this.procInstDao = procInstDao;
        this.userDao = userDao;
        this.commentService = commentService;
        this.workflowCallBack = workflowCallBack;
        this.taskNodeConfigService = taskNodeConfigService;
        this.taskNodeConfigDao = taskNodeConfigDao;
    }
}
