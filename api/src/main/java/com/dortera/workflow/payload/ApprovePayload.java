package com.dortera.workflow.payload;

import com.dortera.workflow.enums.ApproveAction;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 审批处理的参数
*/
@Data
public class ApprovePayload {

    /**
     * 流程实例ID
     */
    @NotBlank(message = "流程实例ID")
    private String procInstId;

    /**
     * 审批动作
     */
    @NotNull(message = "审批动作不能为空")
    private ApproveAction action;

    /**
     * 当前用户ID
     */
    @NotNull(message = "当前用户ID不能为空")
    private Long currentUserId;

    /**
    * 退回节点
    */
    private String backTaskId;

    /**
    * 审批意见
    */
    private String comment;
}
