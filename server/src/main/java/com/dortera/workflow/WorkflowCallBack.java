package com.dortera.workflow;

import com.dortera.workflow.payload.ProcessStatusChangePayload;
import com.dortera.workflow.payload.TaskAssigneePayload;
import com.dortera.workflow.payload.TaskCompletedPayload;
import com.dortera.workflow.payload.TaskCreatedPayload;

import java.util.ArrayList;

/**
 * 工作流回调接口
 */
public interface WorkflowCallBack {

    /**
     * 节点指定代办人
     *
     * @param payload 租户、流程KEY、环节定义KEY、客户端引用KEY及节点的自定义参数
     * @return 代办人列表
     */
    WorkflowResult<ArrayList<String>> taskAssignee(TaskAssigneePayload payload);

    /**
     * 任务创建通知
     *
     * @param payload 流程KEY、环节定义KEY、客户端引用KEY、代办人列表及最近的审批意见
     */
    WorkflowResult<Void> taskCreated(TaskCreatedPayload payload);

    /**
     * 任务完成通知
     *
     * @param payload 流程KEY、环节定义KEY、客户端引用KEY及处理人
     */
    WorkflowResult<Void> taskCompleted(TaskCompletedPayload payload);

    /**
     * 流程状态通知
     *
     * @param payload 流程KEY、流程状态、客户端引用KEY及最近的审批意见
     */
    WorkflowResult<Void> processStatusChange(ProcessStatusChangePayload payload);
}
