package com.dortera.workflow;

import com.dortera.workflow.payload.ApprovePayload;
import com.dortera.workflow.payload.CurrentTaskInfosPayload;
import com.dortera.workflow.payload.DeleteProcessPayload;
import com.dortera.workflow.payload.SetVariablesPayload;
import com.dortera.workflow.payload.StartProcessPayload;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 工作流Service
 *
 */
@FeignClient(value = "yst-workflow", path = "/yst-workflow")
public interface WorkflowService {

    /**
     * 开始流程
     * @param payload
     * @return
     */
    @PostMapping("/workflow/api/startProcess")
    WorkflowResult<ProcessInfo> startProcess(@RequestBody StartProcessPayload payload);

    /**
     * 设置流程变量
     * @param payload
     * @return
     */
    @PostMapping("/workflow/api/setVariables")
    WorkflowResult setVariables(@RequestBody SetVariablesPayload payload);

    /**
     * 批量获取当前任务信息
     * @param payload
     * @return
     */
    @PostMapping("/workflow/api/currentTaskInfos")
    WorkflowResult<HashMap<String,TaskInfo>> currentTaskInfos(@RequestBody CurrentTaskInfosPayload payload);

    /**
     * 获取当前任务信息
     * @param procInstId 流程实例ID
     * @return
     */
    @PostMapping("/workflow/api/currentTaskInfo")
    WorkflowResult<TaskInfo> currentTaskInfo(@RequestParam String procInstId);

    /**
     * 获取流程评论信息
     * @param procInstId 流程实例ID
     * @return
     **/
    @PostMapping("/workflow/api/commentInfos")
    WorkflowResult<ArrayList<CommentInfo>> commentInfos(@RequestParam String procInstId);

    /**
     * 删除流程
     */
    @PostMapping("/workflow/api/deleteProcess")
    WorkflowResult deleteProcess(@RequestBody DeleteProcessPayload payload);

    /**
     * 返回可退回的节点
     * @param procInstId
     * @return
     */
    @GetMapping("/workflow/api/canBackNodes")
    WorkflowResult canBackNodes(@RequestParam String procInstId);

    /**
     * 审批通过、驳回
     * @return
     */
    @PostMapping("/workflow/api/approve")
    WorkflowResult approve(@RequestBody @Validated ApprovePayload payload);

}
