package com.dortera.workflow.domain;

import java.util.Date;

import lombok.Data;

/**
 * 流程实例
 */
@Data
public class ProcInstVo {

    /**
     * 流程实例ID
     */
    private String id;

    /**
     * 发起人
     */
    private String startUser;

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
     * 耗时（毫秒）
     */
    private Long duration;

    /**
     * 流程实例名称
     */
    private String procInstName;

    /**
     * 状态
     */
    private String status;

    /**
     * 流程定义名称
     */
    private String procDefName;

    /**
     * 流程定义KEY
     */
    private String procDefKey;

    /**
     * 是否挂起
     */
    private Boolean isSuspended;

    /**
     * 缺少处理人的任务数
     */
    private Long lackTaskAssigneeCount;

    /**
     * 流程类别ID
     */
    private Long categoryId;
}
