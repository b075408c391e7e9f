package com.dortera.workflowdemo.vo;

import lombok.Data;

/**
 * 请假单列表项
 */
@Data
public class LeaveVo {

    /**
     * ID
     */
    private Long id;

    /**
     * 请假天数
     */
    private Long days;

    /**
     * 请假原因
     */
    private String reason;

    /**
     * 申请人ID
     */
    private Long createUserId;

    /**
     * 流程实例ID
     */
    private String procInstId;

    /**
     * 流程实例状态
     */
    private String status;

    /**
     * 当前任务节点
     */
    private String currentTaskNames;

    /**
     * 驳回意见
     */
    private String backMessage;
}
