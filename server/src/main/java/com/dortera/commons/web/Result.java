/*
 * Uniform response body: success builds a result marked successful with the success code and
 * message, optionally carrying data and a total, and failure builds an unsuccessful one with a
 * code and message and no data.
 */
package com.dortera.commons.web;

import com.dortera.commons.enums.ApiCode;

import lombok.Data;

/**
 * 接口统一返回结果
 */
@Data
public class Result {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 状态码
     */
    private int code;

    /**
     * 提示信息
     */
    private String msg;

    /**
     * 返回数据
     */
    private Object data;

    /**
     * 总记录数（分页查询时有值）
     */
    private Long total;

    public static Result success() {
        return success(null);
    }

    public static Result success(Object data) {
        Result result = new Result();
        result.setSuccess(true);
        result.setCode(ApiCode.SUCCESS.getCode());
        result.setMsg("成功");
        result.setData(data);
        return result;
    }

    /**
     * Used for paged lists; total stays null in every other factory.
     */
    public static Result success(Object list, long total) {
        Result result = success(list);
        result.setTotal(total);
        return result;
    }

    /**
     * Falls back to the generic failure code.
     */
    public static Result failure(String msg) {
        return failure(ApiCode.FAIL.getCode(), msg);
    }

    public static Result failure(int code, String msg) {
        Result result = new Result();
        result.setSuccess(false);
        result.setCode(code);
        result.setMsg(msg);
        return result;
    }
}
