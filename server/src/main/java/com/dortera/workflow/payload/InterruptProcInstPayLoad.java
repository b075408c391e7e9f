package com.dortera.workflow.payload;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 中断流程实例的参数
 */
@Data
public class InterruptProcInstPayLoad {

    /** 流程实例ID */
    @NotBlank(message = "流程实例ID不能为空")
    private String processInstanceId;

    /** 意见 */
    private String comment;
}
