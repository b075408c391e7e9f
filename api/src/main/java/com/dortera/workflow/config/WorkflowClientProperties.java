/*
 * Binds workflow client settings found under the dortera.workflow.client prefix; so far it holds
 * only the names of HTTP headers to ignore.
 */
package com.dortera.workflow.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 工作流客户端配置参数
 */
@ConfigurationProperties(prefix = WorkflowClientProperties.CONFIG_PREFIX)
public class WorkflowClientProperties {

    /**
     * Properties bind under this prefix, e.g. dortera.workflow.client.ignored-http-headers.
     */
    public static final String CONFIG_PREFIX = "dortera.workflow.client";

    /**
     * 忽略http请求头的名字
     */
    private List<String> ignoredHttpHeaders = new ArrayList<>(0);

    /**
     * Defaults to an empty list rather than null when the property is unset.
     */
    public List<String> getIgnoredHttpHeaders() {
        return ignoredHttpHeaders;
    }

    /**
     * Replaces the whole list; entries are not merged.
     */
    public void setIgnoredHttpHeaders(List<String> ignoredHttpHeaders) {
        this.ignoredHttpHeaders = ignoredHttpHeaders;
    }
}
