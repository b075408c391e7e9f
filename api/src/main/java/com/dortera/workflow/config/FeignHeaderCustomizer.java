package com.dortera.workflow.config;

import feign.RequestTemplate;

/**
 * Feign请求自定义 功能增强
 */
@FunctionalInterface
public interface FeignHeaderCustomizer {

    /**
     * 自定义请求头信息
     * @param requestTemplate
     */
    void customize(RequestTemplate requestTemplate);

}
