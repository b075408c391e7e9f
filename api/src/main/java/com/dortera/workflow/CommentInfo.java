package com.dortera.workflow;

import java.util.Date;

import lombok.Data;

/**
 * 审批意见信息
 */
@Data
public class CommentInfo {

    /**
     * 任务节点KEY
     */
    private String taskDefKey;

    /**
     * 任务名称
     */
    private String taskName;

    /**
     * 操作类型
     */
    private String type;

    /**
     * 处理人姓名
     */
    private String userName;

    /**
     * 处理人ID
     */
    private String userId;

    /**
     * 处理时间
     */
    private Date time;

    /**
     * 审批意见
     */
    private String comment;
}
