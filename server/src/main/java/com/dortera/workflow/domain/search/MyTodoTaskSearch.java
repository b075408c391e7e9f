package com.dortera.workflow.domain.search;

import java.util.Date;

import lombok.Data;

/**
 * 我的待办任务
 */
@Data
public class MyTodoTaskSearch {

    /**
     * 任务ID
     */
    private String taskId;

    /**
     * 任务名称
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
     * 发起人
     */
    private String startUser;

    /**
     * 流程定义KEY
     */
    private String procDefKey;

    /**
     * 流程实例ID
     */
    private String processInstanceId;

    /**
     * 业务KEY
     */
    private String businessKey;

    /**
     * 开始时间
     */
    private Date startTime;

    /**
     * 结束时间
     */
    private Date endTime;

    /**
     * 流程实例名称
     */
    private String procInstName;

    /**
     * 流程实例状态
     */
    private String status;
}
