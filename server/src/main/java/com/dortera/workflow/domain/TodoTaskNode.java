package com.dortera.workflow.domain;

import lombok.Data;

/**
 * 待办任务的节点
 */
@Data
public class TodoTaskNode {
    /**
     * 任务id
     */
    private String taskId;
    /**
     *  节点id
     */
    private String taskDefKey;
    /**
     * 流程定义key
     */
    private String procDefKey;
}
