package com.dortera.workflow.payload;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 重置任务处理人的参数
 */
@Data
public class TaskhandlerPayLoad {

    /**
     * 原处理人ID
     */
    @NotBlank(message = "原处理人不能为空")
    private String userId;

    /**
     * 新处理人ID
     */
    @NotBlank(message = "新处理人不能为空")
    private String newUserId;
}
