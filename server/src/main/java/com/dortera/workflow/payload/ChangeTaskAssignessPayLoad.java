package com.dortera.workflow.payload;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 修改任务负责人的参数
 */
@Data
public class ChangeTaskAssignessPayLoad {

    /** 任务ID */
    @NotBlank(message = "任务ID不能为空")
    private String taskId;

    /** 新的任务负责人ID */
    @NotBlank(message = "新的任务负责人不能为空")
    private String newTaskAssigness;

    /** 意见 */
    private String comment;
}
