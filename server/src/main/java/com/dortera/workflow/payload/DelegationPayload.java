package com.dortera.workflow.payload;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 委派的参数
 */
@Data
public class DelegationPayload {

    /** 任务ID */
    @NotBlank(message = "任务ID不能为空")
    private String taskId;

    /** 被委派人ID */
    @NotBlank(message = "被委派人不能为空")
    private String delegationUserId;

    /** 意见 */
    private String comment;
}
