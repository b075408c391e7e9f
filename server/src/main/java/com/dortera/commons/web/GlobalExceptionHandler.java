/*
 * Turns exceptions thrown from controllers into Result bodies with success false:
 * WorkflowException keeps its own code, while argument and binding errors get the general failure
 * code from Result.failure(String).
 */
package com.dortera.commons.web;

import com.dortera.workflow.exception.WorkflowException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 将业务异常、断言及参数校验的提示信息以 Result 返回给调用方
 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(WorkflowException.class)
    public Result workflowException(WorkflowException e) {
        log.warn("业务异常:{}", e.getMessage());
        return Result.failure(e.getCode(), e.getMessage());
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public Result illegalArgumentException(IllegalArgumentException e) {
        log.warn("参数异常:{}", e.getMessage());
        return Result.failure(e.getMessage());
    }

    /**
     * 参数校验失败（MethodArgumentNotValidException 也是 BindException）
     */
    @ExceptionHandler(BindException.class)
    public Result bindException(BindException e) {
        // Only the first validation error's default message is returned, so a request with several
        // invalid fields reports just one of them.
        return Result.failure(e.getBindingResult().getAllErrors().get(0).getDefaultMessage());
    }
}
