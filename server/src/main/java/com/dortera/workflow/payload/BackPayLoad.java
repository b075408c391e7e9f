package com.dortera.workflow.payload;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 驳回的参数
 */
@Data
public class BackPayLoad {

    /** 流程实例ID */
    @NotBlank(message = "流程实例ID不能为空")
    private String processInstanceId;

    /** 驳回到的节点实例ID */
    @NotBlank(message = "驳回节点不能为空")
    private String targetActInsId;

    /** 意见 */
    private String comment;
}
