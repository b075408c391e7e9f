package com.dortera.workflow.payload;

import java.util.Map;
import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 完成（通过）任务的参数
 */
@Data
public class CompletePayLoad {

    /** 任务ID */
    @NotBlank(message = "任务ID不能为空")
    private String taskId;

    /** 审批意见 */
    private String comment;

    /** 流程变量 */
    private Map<String, Object> variables;

    /** 是否管理员操作（往后推一个节点） */
    private boolean admin;

    /** 是否首节点（创建人提交） */
    private boolean firstNode;
}
