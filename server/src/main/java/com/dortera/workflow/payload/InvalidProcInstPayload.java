package com.dortera.workflow.payload;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 作废流程实例的参数
 */
@Data
public class InvalidProcInstPayload {

    /** 流程实例ID */
    @NotBlank(message = "流程实例ID不能为空")
    private String processInstanceId;

    /** 意见 */
    private String comment;
}
