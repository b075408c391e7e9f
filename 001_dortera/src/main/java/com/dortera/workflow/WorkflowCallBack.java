package com.dortera.workflow;

import com.dortera.workflow.enums.ProcInstStatus;

import java.util.List;
import java.util.Set;

/**
 * 工作流回调接口
 */
public interface WorkflowCallBack {

    /**
     * 节点指定代办人
     *
     * @param processDefinitionKey  流程KEY
     * @param taskDefinitionKey     环节定义KEY
     * @param businessKey           客户端引用KEY
     */
    List<String> taskAssignee(String processDefinitionKey, String taskDefinitionKey, String businessKey);

    /**
     * 任务创建通知
     *
     * @param processDefinitionKey  流程KEY
     * @param taskDefinitionKey     环节定义KEY
     * @param businessKey           客户端引用KEY
     * @param assignees             代办人列表
     */
    void taskCreated(String processDefinitionKey, String taskDefinitionKey, String businessKey, Set<String> assignees);

    /**
     * 任务完成通知
     *
     * @param processDefinitionKey  流程KEY
     * @param taskDefinitionKey     环节定义KEY
     * @param businessKey           客户端引用KEY
     */
    void taskCompleted(String processDefinitionKey, String taskDefinitionKey, String businessKey);

    /**
     * 流程状态通知
     *
     * @param processDefinitionKey  流程KEY
     * @param status                流程状态
     * @param businessKey           客户端引用KEY
     */
    void process(String processDefinitionKey, ProcInstStatus status, String businessKey);
}
