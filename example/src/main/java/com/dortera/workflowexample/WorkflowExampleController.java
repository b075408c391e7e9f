/*
 * Exposes REST endpoints under /example/workflow. Each builds the matching payload from query
 * parameters or the body and passes it to the injected WorkflowService Feign client. The client's
 * result is returned unchanged. Because the calls run while this servlet request is being handled,
 * the client's interceptor forwards this request's headers, such as Authorization, to the workflow
 * service.
 */
package com.dortera.workflowexample;

import com.dortera.workflow.CommentInfo;
import com.dortera.workflow.ProcessInfo;
import com.dortera.workflow.TaskInfo;
import com.dortera.workflow.WorkflowResult;
import com.dortera.workflow.WorkflowService;
import com.dortera.workflow.payload.ApprovePayload;
import com.dortera.workflow.payload.CurrentTaskInfosPayload;
import com.dortera.workflow.payload.DeleteProcessPayload;
import com.dortera.workflow.payload.SetVariablesPayload;
import com.dortera.workflow.payload.StartProcessPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import lombok.RequiredArgsConstructor;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例：把调用方的请求转给工作流服务，原样返回工作流服务的结果（调用方的请求头随之透传）
 */
@RequiredArgsConstructor
@RequestMapping("/example/workflow")
@RestController
public class WorkflowExampleController {

    /**
     * The Feign proxy registered by the client auto-configuration, set through the
     * Lombok-generated constructor.
     */
    private final WorkflowService workflowService;

    /**
     * 开始流程，请求体为流程变量
     */
    @PostMapping("/startProcess")
    public WorkflowResult<ProcessInfo> startProcess(@RequestParam String processDefinitionKey, @RequestParam String procInstName,
                                                    @RequestParam String businessKey,
                                                    @RequestBody(required = false) HashMap<String, Object> variables) {
        // With no request body, variables is null and is passed on as null.
        return workflowService.startProcess(StartProcessPayload.of(processDefinitionKey, procInstName, businessKey, variables));
    }

    /**
     * 设置流程变量，请求体为流程变量
     */
    @PostMapping("/setVariables")
    public WorkflowResult setVariables(@RequestParam String procInstId, @RequestBody HashMap<String, Object> variables) {
        // Unlike startProcess, the body is required here, so a request without one is refused
        // before the workflow service is called.
        return workflowService.setVariables(SetVariablesPayload.of(procInstId, variables));
    }

    @GetMapping("/currentTaskInfos")
    public WorkflowResult<HashMap<String, TaskInfo>> currentTaskInfos(@RequestParam HashSet<String> procInstIds) {
        // Spring fills the set from repeated or comma-separated parameters, e.g.
        // procInstIds=p1,p2,p1 gives the set {p1, p2}.
        return workflowService.currentTaskInfos(CurrentTaskInfosPayload.of(procInstIds));
    }

    @GetMapping("/currentTaskInfo")
    public WorkflowResult<TaskInfo> currentTaskInfo(@RequestParam String procInstId) {
        return workflowService.currentTaskInfo(procInstId);
    }

    @GetMapping("/commentInfos")
    public WorkflowResult<ArrayList<CommentInfo>> commentInfos(@RequestParam String procInstId) {
        return workflowService.commentInfos(procInstId);
    }

    @PostMapping("/deleteProcess")
    public WorkflowResult deleteProcess(@RequestParam String procInstId, @RequestParam(required = false) String comment) {
        // The comment parameter is optional and is passed on as null when absent.
        return workflowService.deleteProcess(DeleteProcessPayload.of(procInstId, comment));
    }

    @GetMapping("/canBackNodes")
    public WorkflowResult canBackNodes(@RequestParam String procInstId) {
        // Returns a raw WorkflowResult, so the data type is not fixed by this signature.
        return workflowService.canBackNodes(procInstId);
    }

    /**
     * 审批（AGREE 通过 / REJECT 驳回）
     */
    @PostMapping("/approve")
    public WorkflowResult approve(@RequestBody ApprovePayload payload) {
        // The body is forwarded as received, with no check of its fields here.
        return workflowService.approve(payload);
    }
}
