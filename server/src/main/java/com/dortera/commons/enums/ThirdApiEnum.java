/*
 * Lists the OA REST endpoint paths the server calls, each with a readable description, plus a
 * reverse lookup from a path back to its constant.
 */
package com.dortera.commons.enums;

import java.util.Arrays;

/**
 * 第三方接口枚举
 */
public enum ThirdApiEnum {

    /**
     * 认证
     */
    OA_AUTHORIZE("/seeyon/rest/token", "OA-认证"),
    /**
     * 推送单个待办
     */
    OA_SINGLE_TODO("/seeyon/rest/thirdpartyPending/receive", "OA-推送单个待办"),
    /**
     * 推送多个待办
     */
    OA_MULTIPLE_TODO("/seeyon/rest/thirdpartyPending/receive/pendings", "OA-推送多个待办"),
    /**
     * 更新待办
     */
    OA_UPDATE_TODO("/seeyon/rest/thirdpartyPending/updatePendingState", "OA-更新待办"),;


    /**
     * 请求url
     */
    private String apiUrl;

    /**
     * 描述
     */
    private String apiDesc;

    ThirdApiEnum(String apiUrl, String apiDesc) {
        this.apiUrl = apiUrl;
        this.apiDesc = apiDesc;
    }

    public static ThirdApiEnum getThirdApiEnum(String apiUrl) {
        // Matching is exact on the relative path, so a full URL with host does not match; when
        // nothing matches, including a null apiUrl, findFirst() is empty and get() throws
        // NoSuchElementException rather than returning null.
        return Arrays.stream(ThirdApiEnum.values()).filter(e -> e.getApiUrl().equals(apiUrl)).findFirst().get();
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getApiDesc() {
        return apiDesc;
    }
}
