/*
 * Gives each API result kind a numeric code and a Chinese description, reusing the HTTP status
 * values 200, 500 and 401.
 */
package com.dortera.commons.enums;

/**
 * 接口返回码
 */
public enum ApiCode {
    SUCCESS(200, "成功"),
    FAIL(500, "失败"),
    UNAUTHENTICATED_EXCEPTION(401, "未认证");

    private final int code;

    private final String desc;

    ApiCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
