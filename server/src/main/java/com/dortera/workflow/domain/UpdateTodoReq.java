/*
 * Request body for changing an existing to-do's state, found by taskId and registerCode.
 */
package com.dortera.workflow.domain;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UpdateTodoReq implements Serializable {
    private static final long serialVersionUID = 3031247267500318721L;
    /**
     * 任务ID
     */
    @NotNull
    private String taskId;
    /**
     * 注册编码
     */
    @NotNull
    private String registerCode;
    /**
     * 状态
     */
    @NotNull
    private String state;
    /**
     * 子状态
     */
    @NotNull
    private String subState;
}
