package com.dortera.workflow.payload;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 挂起/激活流程定义的参数
 */
@Data
public class ActivateProcDefPayLoad {

    /** 流程定义ID */
    @NotBlank(message = "流程定义ID不能为空")
    private String processDefinitionId;

    /** true 挂起, false 激活 */
    @NotNull(message = "挂起/激活不能为空")
    private Boolean isSuspended;
}
