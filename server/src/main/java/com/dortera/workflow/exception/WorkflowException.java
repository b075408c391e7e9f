/*
 * Unchecked workflow business error carrying a numeric status code. The message-only constructor
 * falls back to the code of ApiCode.FAIL.
 */
package com.dortera.workflow.exception;

import com.dortera.commons.enums.ApiCode;

/**
 * 工作流业务异常，code 为返回给调用方的状态码
 */
public class WorkflowException extends RuntimeException {

    private final int code;

    public WorkflowException(String message) {
        this(ApiCode.FAIL.getCode(), message);
    }

    public WorkflowException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
