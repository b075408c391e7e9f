package com.dortera.workflow.domain;

import java.util.Date;

import lombok.Data;

/**
 * 审批意见（含任务节点信息）
 */
@Data
public class Comment {

    /**
     * 意见ID
     */
    private Long id;

    /**
     * 操作类型
     */
    private String type;

    /**
     * 时间
     */
    private Date time;

    /**
     * 意见
     */
    private String message;

    /**
     * 任务ID
     */
    private String taskId;

    /**
     * 节点KEY
     */
    private String taskKey;

    /**
     * 节点名称
     */
    private String taskName;

    /**
     * 任务负责人
     */
    private String taskLeaders;

    /**
     * 任务处理人
     */
    private String taskHandler;

    /**
     * 操作人姓名
     */
    private String userName;
}
