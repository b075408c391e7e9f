/*
 * Serializable value object holding one pending task's identifiers, creation time and process
 * details, all as strings; Lombok generates accessors, a builder and both constructors.
 */
package com.dortera.workflow.vo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Describe: 待办任务信息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TodoTaskInfoVo implements Serializable {

    private static final long serialVersionUID = 5106907008294814562L;

    private String taskId;
    /**
     * Held as text rather than a date type, so the setter's caller decides its format.
     */
    private String createTime;
    private String procDefId;
    private String taskAssignees;
    private String startUserId;
    private String procInstName;
    private String businessKey;
}
