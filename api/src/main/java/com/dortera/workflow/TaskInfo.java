package com.dortera.workflow;

import lombok.Data;

/**
 * 流程实例的当前任务信息
 */
@Data
public class TaskInfo {

    /**
     * 流程实例ID
     */
    private String procInstId;

    /**
     * 任务名称
     */
    private String taskName;

    /**
     * 任务ID
     */
    private String taskId;

    /**
     * 任务节点KEY
     */
    private String taskDefKey;

    /**
     * 任务负责人（姓名）
     */
    private String taskLeaders;

    /**
     * 任务负责人（用户ID）
     */
    private String taskLeaderUserIds;

    /**
     * 驳回意见
     */
    private String backMessage;
}
