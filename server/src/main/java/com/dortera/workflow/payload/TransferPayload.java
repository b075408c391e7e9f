package com.dortera.workflow.payload;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 转办的参数
 */
@Data
public class TransferPayload {

    /** 任务ID */
    @NotBlank(message = "任务ID不能为空")
    private String taskId;

    /** 转办人ID */
    @NotBlank(message = "转办人不能为空")
    private String transferUserId;

    /** 意见 */
    private String comment;
}
