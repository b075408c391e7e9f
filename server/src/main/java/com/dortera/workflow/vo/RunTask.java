package com.dortera.workflow.vo;

import lombok.Data;

/**
 * 运行中的任务
 */
@Data
public class RunTask {

    /**
     * 任务ID
     */
    private String id;

    /**
     * 节点KEY
     */
    private String taskDefKey;

    /**
     * 处理人
     */
    private String assignee;
}
