package com.dortera.workflow.payload;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 挂起/激活流程实例的参数
 */
@Data
public class ActivateProcInstPayload {

    /** 流程实例ID */
    @NotBlank(message = "流程实例ID不能为空")
    private String processInstanceId;

    /** true 挂起, false 激活 */
    @NotNull(message = "挂起/激活不能为空")
    private Boolean isSuspended;
}
