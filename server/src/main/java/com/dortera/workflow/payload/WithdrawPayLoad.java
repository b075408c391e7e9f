package com.dortera.workflow.payload;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 撤回的参数
 */
@Data
public class WithdrawPayLoad {

    /** 流程实例ID */
    @NotBlank(message = "流程实例ID不能为空")
    private String processInstanceId;

    /** 撤回到的节点KEY */
    @NotBlank(message = "撤回节点不能为空")
    private String targetTaskDefKey;

    /** 意见 */
    private String comment;
}
