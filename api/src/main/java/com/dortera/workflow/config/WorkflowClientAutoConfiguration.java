/*
 * Registers the Feign client for WorkflowService and a request interceptor bean for its calls. For
 * each outgoing call, the interceptor first copies the headers of the servlet request bound to the
 * current thread, if one is bound. It then lets every FeignHeaderCustomizer bean adjust the
 * request template, in their declared order. Headers the call already carries, and headers on the
 * configured ignore list, are never copied.
 */
package com.dortera.workflow.config;

import com.dortera.workflow.WorkflowService;

import feign.RequestInterceptor;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 工作流客户端自动配置：启用 WorkflowService 的 Feign 客户端
 */
@Configuration(proxyBeanMethods = false)
@EnableFeignClients(clients = WorkflowService.class)
@EnableConfigurationProperties(WorkflowClientProperties.class)
public class WorkflowClientAutoConfiguration {

    /**
     * 透传当前请求的请求头（忽略配置的请求头），再应用所有 FeignHeaderCustomizer
     */
    @Bean
    public RequestInterceptor workflowRequestInterceptor(WorkflowClientProperties properties,
                                                         ObjectProvider<FeignHeaderCustomizer> customizers) {
        // Outside request handling, such as on a background thread, the holder yields no servlet
        // attributes, so no headers are copied and only the customizers run.
        return requestTemplate -> {
            if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes) {
                HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
                Enumeration<String> names = request.getHeaderNames();
                while (names != null && names.hasMoreElements()) {
                    String name = names.nextElement();
                    // 本次请求已有的头（如请求体的 Content-Type、Content-Length）不覆盖，否则请求体读写出错
                    if (requestTemplate.headers().containsKey(name)
                            || properties.getIgnoredHttpHeaders().stream().anyMatch(name::equalsIgnoreCase)) {
                        continue;
                    }
                    // Every value of a repeated header is copied, not only the first.
                    requestTemplate.header(name, Collections.list(request.getHeaders(name)));
                }
            }
            // Runs on every call, with or without a current request, so customizer headers are
            // always sent.
            customizers.orderedStream().forEach(customizer -> customizer.customize(requestTemplate));
        };
    }
}
