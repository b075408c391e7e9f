/*
 * Generic envelope for workflow calls and callbacks, holding a success flag, a message and a typed
 * payload.
 */
package com.dortera.workflow;

import lombok.Data;

/**
 * 工作流接口及回调的返回结果
 */
@Data
public class WorkflowResult<T> {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 提示信息
     */
    private String msg;

    /**
     * 返回数据
     */
    private T data;

    /**
     * Only success and data are set, so msg stays null on results built here.
     */
    public static <T> WorkflowResult<T> success(T data) {
        WorkflowResult<T> result = new WorkflowResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }
}
