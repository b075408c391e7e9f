package com.dortera.workflow;

import java.util.Map;
import java.util.Set;

/**
 * Client entry point. It starts a process for a business key and reads the current step name for
 * one or many instances. autoSubmitFirstTask is passed as a String, not a boolean.
 */
public interface WorkflowService {

    /**
     * 开始流程
     *
     * @param processDefinitionKey 流程KEY
     * @param businessKey          客户端引用KEY
     * @param startUserId          发起人ID
     * @param variables            流程变量
     * @param name                 流程实例名称
     * @param autoSubmitFirstTask  是否自动提交审批
     * @return 流程实例ID
     */
    String startProcess(
            String processDefinitionKey,
            String businessKey,
            String startUserId,
            Map<String, Object> variables,
            String name,
            String autoSubmitFirstTask);

    /**
     * 查询当前审批的环节名称
     *
     * @return 环节名称
     */
    String currentTaskName(String procInstId);

    /**
     * 查询当前审批的环节名称
     *
     * @return 环节名称
     */
    Map<String, String> currentTaskNames(Set<String> procInstIds);

}
