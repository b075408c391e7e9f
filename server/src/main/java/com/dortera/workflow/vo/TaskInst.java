package com.dortera.workflow.vo;

import java.util.Date;

import lombok.Data;

/**
 * 任务实例
 */
@Data
public class TaskInst {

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
     * 开始时间
     */
    private Date startTime;

    /**
     * 结束时间
     */
    private Date endTime;

    /**
     * 耗时（毫秒）
     */
    private Long duration;

    /**
     * 流程定义名称
     */
    private String procDefName;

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
}
