/*
 * REST endpoints under /workflow/api for deploying and administering process definitions and for
 * users acting on their tasks. State-changing actions (deploy, suspend or activate, interrupt,
 * complete, withdraw, back, add sign, delegate, transfer, change assignee, invalidate) go to
 * WorkflowServiceImpl and answer with an empty success Result. Read-only lists and comments are
 * queried straight from WorkflowDao, each list paired with a count query over the same filter.
 * Only complete reads the caller's identity, taking the user id from the request's JWT and passing
 * it to the service.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.utils.JwtUtils;
import com.dortera.commons.web.Result;
import com.dortera.workflow.dao.WorkflowDao;
import com.dortera.workflow.domain.ProcessDefinitionHistory;
import com.dortera.workflow.payload.ActivateProcDefPayLoad;
import com.dortera.workflow.payload.ActivateProcInstPayload;
import com.dortera.workflow.payload.AddSignPayLoad;
import com.dortera.workflow.payload.BackPayLoad;
import com.dortera.workflow.payload.ChangeTaskAssignessPayLoad;
import com.dortera.workflow.payload.CompletePayLoad;
import com.dortera.workflow.payload.DelegationPayload;
import com.dortera.workflow.payload.InterruptProcInstPayLoad;
import com.dortera.workflow.payload.InvalidProcInstPayload;
import com.dortera.workflow.payload.TransferPayload;
import com.dortera.workflow.payload.WithdrawPayLoad;
import com.dortera.workflow.service.TaskNodeConfigService;
import com.dortera.workflow.service.WorkflowServiceImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "工作流",tags = "工作流")
@RestController
@RequestMapping("/workflow/api")
@RequiredArgsConstructor
public class WorkflowController {

    /**
     * Receives every mutating engine call and also builds diagrams, back-node candidates and
     * current task keys.
     */
    private final WorkflowServiceImpl workflowServiceImpl;
    /**
     * Queried directly for lists, counts, definition history and comments, with no service layer
     * in between.
     */
    private final WorkflowDao workflowDao;
    /**
     * Used only to list the task leader configuration types.
     */
    private final TaskNodeConfigService taskNodeConfigService;


    /**
     * 部署流程
     */
    @ApiOperation("部署流程")
    @PostMapping("/deploy/{id}")
    public Result deploy(@PathVariable("id") long id) throws IOException {
        // An IOException from the service propagates out of the handler rather than being wrapped
        // in a failed Result.
        workflowServiceImpl.deploy(id);
        return Result.success();
    }

    /**
     * 挂起/激活(流程定义 , [流程定义] 下的 '流程实例','任务实例' 同时挂起/激活)
     */
    @ApiOperation("挂起/激活 (流程定义 , 流程定义下的'流程实例','任务实例'同时挂起/激活)")
    @PostMapping("/activateProcessDefinition")
    public Result activateProcessDefinition(
            @RequestBody @Validated ActivateProcDefPayLoad activateProcDefPayLoad) {
        // @Validated makes Spring run bean validation on the payload before this line, so a
        // constraint violation rejects the request without reaching the service.
        workflowServiceImpl.activateProcessDefinition(activateProcDefPayLoad);
        return Result.success();
    }

    /**
     * 挂起/激活(流程实例 , 流程实例下的'任务实例'同时挂起/激活)
     */
    @ApiOperation("挂起/激活(流程实例 , 流程实例下的'任务实例'同时挂起/接活)")
    @PostMapping("/activateProcessInstance")
    public Result activateProcessInstance(@RequestBody @Validated ActivateProcInstPayload activateProcInstPayload) {
        workflowServiceImpl.activateProcessInstance(activateProcInstPayload);
        return Result.success();
    }

    /**
     * 中断流程实例
     */
    @ApiOperation("中断流程实例")
    @PostMapping("/interruptProcessInstance")
    public Result interruptProcessInstance(@RequestBody @Validated InterruptProcInstPayLoad interruptProcInstPayLoad) {
        workflowServiceImpl.interruptProcessInstance(interruptProcInstPayLoad);
        return Result.success();
    }

    /**
     * 流程定议历史
     */
    @ApiOperation("流程定义历史")
    @GetMapping("/processDefinitionHistory/{processDefinitionKey}")
    public Result processDefinitionHistory(@PathVariable String processDefinitionKey) {
        // The first element is flagged as the latest version, so this relies on the DAO returning
        // entries newest first; a null or empty list skips the flag and is returned unchanged.
        List<ProcessDefinitionHistory> processDefinitionHistories = workflowDao.processDefinitionHistory(processDefinitionKey);
        if(CollectionUtils.isNotEmpty(processDefinitionHistories)){
            processDefinitionHistories.get(0).setLatestVersion(true);
        }
        return Result.success(processDefinitionHistories);
    }


    /**
     * 流程图(流程定义)
     */
    @ApiOperation("流程图(流程定义)")
    @GetMapping("/procDefBpmn/{processDefinitionId}")
    public Result procDefBpmn(@PathVariable String processDefinitionId) {
        return Result.success(workflowServiceImpl.procDefBpmn(processDefinitionId));
    }

    /**
     * 流程图(流程实例)
     */
    @ApiOperation("流程图(流程实例)")
    @GetMapping("/procInstBpmn/{processInstanceId}")
    public Result procInstBpmn(@PathVariable String processInstanceId) {
        return Result.success(workflowServiceImpl.procInstBpmn(processInstanceId));
    }

    /**
     * 查看我的待办任务
     */
    @ApiOperation("查看我的待办任务")
    @PostMapping("/myTodoTask")
    public Result myTodoTask(@RequestBody WorkflowTaskQuery query) {
        // The same query object feeds both the row query and the count query, so the total is
        // counted under the same filter as the rows. Unlike the action endpoints, the body is not
        // @Validated here.
        return Result.success(workflowDao.myTodoTask(query),workflowDao.myTodoTaskCount(query));
    }

    /**
     * 查看我的已办任务
     */
    @ApiOperation("查看我的已办任务")
    @PostMapping("/myCompletedTask")
    public Result myCompletedTask(@RequestBody WorkflowTaskQuery query) {
        // Completed tasks follow the same rows-plus-count pairing as the to-do list, with the same
        // filter object.
        return Result.success(workflowDao.myCompletedTask(query),workflowDao.myCompletedTaskCount(query));
    }

    /**
     * 查看我的创建的流程
     */
    @ApiOperation("查看我的创建的流程")
    @PostMapping("/myCreateProcess")
    public Result myCreateProcess(@RequestBody WorkflowProcQuery query) {
        // Process lists take WorkflowProcQuery instead of the task query, with the same
        // rows-plus-count pairing.
        return Result.success(workflowDao.myCreateProcess(query),workflowDao.myCreateProcessCount(query));
    }


    /**
     * 查看我的参与的流程
     */
    @ApiOperation("查看我的参与的流程")
    @PostMapping("/myParticipateProcess")
    public Result myParticipateProcess(@RequestBody WorkflowProcQuery query) {
        return Result.success(workflowDao.myParticipateProcess(query),workflowDao.myParticipateProcessCount(query));
    }

    /**
     * 读取审批意见
     */
    @ApiOperation("读取审批意见")
    @GetMapping("/comments")
    public Result comments(String processInstanceId) {
        // With no binding annotation, Spring binds processInstanceId from a request parameter of
        // that name, and it is null when the parameter is absent.
        return Result.success(workflowDao.comments(processInstanceId));
    }

    /**
     * 通过
     */
    @ApiOperation("通过")
    @PostMapping("/complete")
    public Result complete(@RequestBody @Validated CompletePayLoad completePayLoad) {
        // The approver is taken from the caller's JWT, not the payload, so completion is recorded
        // against whoever sent the request.
        String currentUserId = JwtUtils.getUserId();
        workflowServiceImpl.complete(completePayLoad,currentUserId);
        return Result.success();
    }

    /**
     * 撤回
     */
    @ApiOperation("撤回")
    @PostMapping("/withdraw")
    public Result withdraw(@RequestBody @Validated WithdrawPayLoad withdrawPayLoad) {
        workflowServiceImpl.withdraw(withdrawPayLoad);
        return Result.success();
    }

    /**
     * 可驳回节点
     */
    @ApiOperation("可驳回节点")
    @GetMapping("/backNodes")
    public Result backNodes(String processInstanceId) {
        // Lists the nodes that back can target for this instance; a client is expected to pick one
        // from here before calling back.
        return Result.success(workflowServiceImpl.backNodes(processInstanceId));
    }

    /**
     * 驳回节点
     */
    @ApiOperation("驳回节点")
    @PostMapping("/back")
    public Result back(@RequestBody @Validated BackPayLoad backPayLoad) {
        // Moves the instance back to the node chosen in the payload.
        workflowServiceImpl.back(backPayLoad);
        return Result.success();
    }

    /**
     * 加签
     */
    @ApiOperation("加签")
    @PostMapping("/addSign")
    public Result addSign(@RequestBody @Validated AddSignPayLoad addSignPayLoad) {
        // Adds extra signers to the current task as described by the payload.
        workflowServiceImpl.addSign(addSignPayLoad);
        return Result.success();
    }

    /**
     * 委派
     */
    @ApiOperation("委派")
    @PostMapping("/delegation")
    public Result delegation(@RequestBody @Validated DelegationPayload delegationPayload) {
        // Delegation and transfer below both reassign work, each through its own service method
        // and payload.
        workflowServiceImpl.delegation(delegationPayload);
        return Result.success();
    }

    /**
     * 转办
     */
    @ApiOperation("转办")
    @PostMapping("/transfer")
    public Result transfer(@RequestBody @Validated TransferPayload transferPayload) {
        workflowServiceImpl.transfer(transferPayload);
        return Result.success();
    }

    /**
     * 改变任务的责任人
     */
    @ApiOperation("改变任务负责人")
    @PostMapping("/changeTaskAssigness")
    public Result changeTaskAssigness(@RequestBody @Validated ChangeTaskAssignessPayLoad changeTaskAssignessPayLoad) {
        // Replaces the responsible person on a task without completing it.
        workflowServiceImpl.changeTaskAssigness(changeTaskAssignessPayLoad);
        return Result.success();
    }

    /**
     * 作废
     */
    @ApiOperation("作废流程")
    @PostMapping("/invalid")
    public Result invalid(@RequestBody @Validated InvalidProcInstPayload invalidProcInstPayload) {
        // Invalidates the process instance named in the payload.
        workflowServiceImpl.invalid(invalidProcInstPayload);
        return Result.success();
    }

    /**
     * 读取当前处理的节点
     */
    @ApiOperation("读取当前处理的节点")
    @GetMapping("/currentTaskKeys")
    public Result currentTaskKeys(String procInstId) {
        // procInstId is bound from a request parameter; the result lists the keys of the nodes
        // currently being handled.
        return Result.success(workflowServiceImpl.currentTaskKeys(procInstId));
    }

    @ApiOperation("任务负责人配置类型")
    @GetMapping("/taskLeadersTypes")
    public Result taskLeadersTypes() {
        // Returns the configuration types a task node can use to choose its responsible person.
        return Result.success(taskNodeConfigService.taskLeadersTypes());
    }

}
