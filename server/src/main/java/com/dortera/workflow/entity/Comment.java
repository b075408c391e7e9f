/*
 * Maps one workflow operation record to table wf_comment: who acted, which ActionType, on which
 * process instance, task and node, with message and time. CommentService.addComment fills every
 * declared field before saving.
 */
package com.dortera.workflow.entity;

import com.dortera.commons.annotations.Table;
import com.dortera.commons.db.BaseEntity;
import com.dortera.workflow.enums.ActionType;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Date;

/**
 * 审批意见
 */
@Data
@Table(name = "wf_comment")
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class Comment extends BaseEntity {
    private String userId; // 处理人id

    private ActionType type; // 操作类型

    private String procInstId; // 流程实例id

    private String taskId; // 任务id

    private String taskDefKey; // 任务节点定义key

    private String message; // 审批意见

    private Date time; // 处理时间
}
