/*
 * A REST controller under /workflow/api that implements WorkflowService by passing request
 * payloads to WorkflowServiceImpl and wrapping each result in WorkflowResult.success. Most
 * endpoints copy payload fields straight into one service call. The approve endpoint does more: it
 * checks the user through UserDao, finds the current task through WorkflowDao, and then calls
 * either complete or back. Approve reports bad input by throwing WorkflowException rather than by
 * returning a failure result.
 */
package com.dortera.workflow.controller;

import com.dortera.workflow.CommentInfo;
import com.dortera.workflow.ProcessInfo;
import com.dortera.workflow.TaskInfo;
import com.dortera.workflow.WorkflowResult;
import com.dortera.workflow.WorkflowService;
import com.dortera.workflow.dao.UserDao;
import com.dortera.workflow.dao.WorkflowDao;
import com.dortera.workflow.exception.WorkflowException;
import com.dortera.workflow.payload.ApprovePayload;
import com.dortera.workflow.payload.BackPayLoad;
import com.dortera.workflow.payload.CompletePayLoad;
import com.dortera.workflow.payload.CurrentTaskInfosPayload;
import com.dortera.workflow.payload.DeleteProcessPayload;
import com.dortera.workflow.payload.SetVariablesPayload;
import com.dortera.workflow.payload.StartProcessPayload;
import com.dortera.workflow.service.WorkflowServiceImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Api(value = "工作流openfeign接口", tags = "工作流openfeign接口")
@RequestMapping("/workflow/api")
@RestController
public class WorkflowProvideController implements WorkflowService {

    private final WorkflowServiceImpl workflowServiceImpl;
    /**
     * Only approve uses this, to find the active task id of a process instance.
     */
    private final WorkflowDao workflowDao;

    /**
     * Only approve uses this, to reject approvals from an unknown user id.
     */
    private final UserDao userDao;

    /**
     * 启动工作流
     */
    @ApiOperation("启动工作流")
    @PostMapping(value = "/startProcess")
    public WorkflowResult<ProcessInfo> startProcess(@RequestBody @Validated StartProcessPayload payload) {
        log.info("启动流程参数：{}", payload);
        // The payload fields are passed by position, so their order must match startProcess:
        // definition key, instance name, business key, then variables.
        return WorkflowResult.success(workflowServiceImpl.startProcess(payload.getProcessDefinitionKey(), payload.getProcInstName(), payload.getBusinessKey(), payload.getVariables()));
    }

    /**
     * 设置流程变量
     */
    @ApiOperation("设置流程变量")
    @PostMapping("/setVariables")
    public WorkflowResult setVariables(@RequestBody @Validated SetVariablesPayload payload) {
        log.info("设置流程变量：{}", payload);
        workflowServiceImpl.setVariables(payload.getProcInstId(), payload.getVariables());
        // The caller gets a success envelope with no data, so any failure can only reach it as an
        // exception thrown from setVariables.
        return WorkflowResult.success(null);
    }

    /**
     * 根据流程实例ID,查询流程当前任务信息
     */
    @ApiOperation("根据流程实例ID,查询流程当前任务信息")
    @PostMapping("/currentTaskInfos")
    public WorkflowResult<HashMap<String, TaskInfo>> currentTaskInfos(@RequestBody @Validated CurrentTaskInfosPayload payload) {
        log.info("查询流程当前任务信息：{}", payload);
        return WorkflowResult.success(workflowServiceImpl.currentTaskInfos(payload.getProcInstIds()));
    }

    /**
     * 根据流程实例ID,查询流程当前任务信息
     */
    @ApiOperation("根据流程实例ID,查询流程当前任务信息")
    @PostMapping("/currentTaskInfo")
    public WorkflowResult<TaskInfo> currentTaskInfo(String procInstId) {
        // procInstId has no binding annotation, so Spring reads it from a request parameter of the
        // same name, not from a JSON body. If that parameter is absent, the value is null.
        return WorkflowResult.success(workflowServiceImpl.currentTaskInfo(procInstId));
    }

    /**
     * 根据流程实例ID,查询流程审批信息
     */
    @ApiOperation("根据流程实例ID,查询流程审批信息")
    @PostMapping("/commentInfos")
    public WorkflowResult<ArrayList<CommentInfo>> commentInfos(String procInstId) {
        // This binds procInstId the same way as currentTaskInfo, from a request parameter rather
        // than the body.
        return WorkflowResult.success(workflowServiceImpl.commentInfos(procInstId));
    }

    /**
     * 删除流程,不回调业务
     */
    @ApiOperation("删除流程,不回调业务")
    @PostMapping("/deleteProcess")
    public WorkflowResult deleteProcess(@RequestBody @Validated DeleteProcessPayload payload) {
        workflowServiceImpl.deleteProcess(payload.getProcInstId(), payload.getComment());
        return WorkflowResult.success(null);
    }


    @ApiOperation("可驳回的节点")
    @GetMapping("/canBackNodes")
    public WorkflowResult canBackNodes(@RequestParam String procInstId) {
        System.out.println(procInstId);
        // Unlike the two endpoints above, @RequestParam makes procInstId required here.
        return WorkflowResult.success(workflowServiceImpl.backNodes(procInstId));
    }

    /**
     * 审批.(同意/拒绝)
     */
    @ApiOperation("审批[同意/拒绝]")
    @PostMapping("/approve")
    public WorkflowResult approve(@RequestBody @Validated ApprovePayload payload) {
        log.info("审批参数：{}", payload);
        // The id is turned into a String because existUserId and the service calls take that form.
        String currentUserId = payload.getCurrentUserId().toString();
        if (!userDao.existUserId(currentUserId)) {
            throw new WorkflowException("用户(ID:" + currentUserId + ")不存在");
        }
        // The return value is ignored. The call runs before the switch, so any exception it raises
        // for this instance stops the approval before a task is completed or sent back.
        workflowServiceImpl.getProcessInstance(payload.getProcInstId());
        switch (payload.getAction()) {
            case AGREE:
                // AGREE finds the task from the process instance itself, so the client sends no
                // task id. A blank result means the instance has no active task to approve.
                String currentTaskId = workflowDao.currentTaskId(payload.getProcInstId());
                if (StringUtils.isBlank(currentTaskId)) {
                    throw new WorkflowException("没有可审批的任务");
                }
                CompletePayLoad completePayLoad = new CompletePayLoad();
                completePayLoad.setTaskId(currentTaskId);
                completePayLoad.setComment(payload.getComment());
                workflowServiceImpl.complete(completePayLoad, currentUserId);
                break;
            case REJECT:
                // REJECT needs an explicit target. The payload's backTaskId is passed on as the
                // BackPayLoad's targetActInsId.
                if (StringUtils.isBlank(payload.getBackTaskId())) {
                    throw new WorkflowException("未设置驳回的目标节点");
                }
                BackPayLoad backPayLoad = new BackPayLoad();
                backPayLoad.setProcessInstanceId(payload.getProcInstId());
                backPayLoad.setTargetActInsId(payload.getBackTaskId());
                backPayLoad.setComment(payload.getComment());
                workflowServiceImpl.back(backPayLoad, currentUserId);
                break;
            // Any other action value changes nothing but still returns success.
            default:
                break;
        }
        return WorkflowResult.success(null);
    }
}
