/*
 * Registers a Feign request customizer that copies the current Seata global transaction ID into a
 * header on outgoing calls, so a remote service can join the caller's distributed transaction. The
 * configuration loads only when both the Seata and OpenFeign auto-configuration classes are on the
 * classpath.
 */
package com.dortera.workflow.config;

import cn.hutool.core.collection.ListUtil;

import io.seata.core.context.RootContext;
import io.seata.spring.boot.autoconfigure.SeataAutoConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration(proxyBeanMethods = false)
@ConditionalOnClass({ SeataAutoConfiguration.class, FeignAutoConfiguration.class })
public class FeignSeataConfig {
    private static final Logger log = LoggerFactory.getLogger(FeignSeataConfig.class);

    @Bean
    public FeignHeaderCustomizer feignHeaderCustomizerSeata() {
        log.info("Feign自定义请求头：Seata");
        // The lambda runs once per request, so the ID is read when the call is sent, not when the
        // bean is created.
        return requestTemplate -> {
            String xid = RootContext.getXID();
            // Outside a global transaction the ID has no text, so no header is added.
            if (StringUtils.hasText(xid)) {
                requestTemplate.header(RootContext.KEY_XID, ListUtil.toList(xid));
            }

        };
    }
}
