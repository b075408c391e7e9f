/*
 * Endpoints for other services under the same /workflow/api path, implementing the WorkflowService
 * interface so its callers can reach these handlers. Each handler unpacks its payload or
 * parameter, calls WorkflowServiceImpl and wraps the answer in WorkflowResult.success, passing
 * null when an operation has nothing to return. startProcess, setVariables, currentTaskInfo and
 * commentInfos are marked as WorkflowService overrides; currentTaskInfos and deleteProcess are
 * not.
 */
package com.dortera.workflow.controller;

import com.dortera.workflow.CommentInfo;
import com.dortera.workflow.ProcessInfo;
import com.dortera.workflow.TaskInfo;
import com.dortera.workflow.WorkflowResult;
import com.dortera.workflow.WorkflowService;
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

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 外部服务工作流openfeign接口
 *
 */
@Api(value = "工作流openfeign接口",tags = "工作流openfeign接口")
@RestController
@RequestMapping("/workflow/api")
@RequiredArgsConstructor
public class WorkflowProvideController implements WorkflowService {

    /**
     * The same service bean as the user-facing controller uses, so both sets of endpoints act on
     * the same engine state.
     */
    private final WorkflowServiceImpl workflowServiceImpl;

    /**
     * 启动流程
     */
    @ApiOperation("启动工作流")
    @PostMapping("/startProcess")
    @Override
    public WorkflowResult<ProcessInfo> startProcess(@RequestBody @Validated StartProcessPayload payload){
        // Arguments go in the service's order of definition key, instance name, business key and
        // variables; the created process's info is returned to the caller.
        return WorkflowResult.success(workflowServiceImpl.startProcess(payload.getProcessDefinitionKey(), payload.getProcInstName(),payload.getBusinessKey(),payload.getVariables()));
    }

    /**
     * 设置流程变量
     */
    @ApiOperation("设置流程变量")
    @PostMapping("/setVariables")
    @Override
    public WorkflowResult setVariables(@RequestBody @Validated SetVariablesPayload payload){
        workflowServiceImpl.setVariables(payload.getProcInstId(),payload.getVariables());
        // No data is returned, only the success wrapper.
        return WorkflowResult.success(null);
    }

    /**
     * 根据流程实例ID,查询流程当前任务信息
     */
    @ApiOperation("根据流程实例ID,查询流程当前任务信息")
    @PostMapping("/currentTaskInfos")
    public WorkflowResult<HashMap<String, TaskInfo>> currentTaskInfos(@RequestBody @Validated CurrentTaskInfosPayload payload){
        // Batch form of currentTaskInfo, taking several instance ids from the body and returning
        // TaskInfo values in a map with String keys.
        return WorkflowResult.success(workflowServiceImpl.currentTaskInfos(payload.getProcInstIds()));
    }

    /**
     * 根据流程实例ID,查询流程当前任务信息
     */
    @ApiOperation("根据流程实例ID,查询流程当前任务信息")
    @PostMapping("/currentTaskInfo")
    @Override
    public WorkflowResult<TaskInfo> currentTaskInfo(String procInstId){
        // procInstId has no @RequestBody, so on this POST it is bound from a request parameter.
        return WorkflowResult.success(workflowServiceImpl.currentTaskInfo(procInstId));
    }

    /**
     * 根据流程实例ID,查询流程审批信息
     */
    @ApiOperation("根据流程实例ID,查询流程审批信息")
    @PostMapping("/commentInfos")
    @Override
    public WorkflowResult<ArrayList<CommentInfo>> commentInfos(String procInstId){
        // Returns the approval comments of one instance as a list.
        return WorkflowResult.success(workflowServiceImpl.commentInfos(procInstId));
    }


    /**
     * 删除流程,不回调业务
     */
    @ApiOperation("删除流程,不回调业务")
    @PostMapping("/deleteProcess")
    public WorkflowResult deleteProcess(@RequestBody @Validated DeleteProcessPayload payload){
        // The payload's comment is handed to the service along with the instance id.
        workflowServiceImpl.deleteProcess(payload.getProcInstId(),payload.getComment());
        return WorkflowResult.success(null);
    }

}
