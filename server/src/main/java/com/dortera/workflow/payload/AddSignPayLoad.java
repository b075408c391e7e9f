package com.dortera.workflow.payload;


import lombok.Data;

/**
 * 加签的参数
 */
@Data
public class AddSignPayLoad {

    /** 任务ID */
    private String taskId;

    /** 意见 */
    private String comment;
}
