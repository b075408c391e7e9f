/*
 * Starts the client auto-configuration against a local HTTP server and checks what a
 * WorkflowService call actually sends. The server records every request path and header set, and
 * always answers with the same successful process JSON. Discovery points the yst-workflow service
 * at that server, so the Feign call goes over real HTTP. The single test calls once inside a
 * mocked servlet request with a bound Seata transaction ID, then once outside any request.
 */
package com.dortera.workflow.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortera.workflow.ProcessInfo;
import com.dortera.workflow.WorkflowResult;
import com.dortera.workflow.WorkflowService;
import com.dortera.workflow.enums.ProcInstStatus;
import com.dortera.workflow.payload.StartProcessPayload;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import io.seata.core.context.RootContext;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 自动配置：WorkflowService 经 Feign 调用本机 HTTP 服务，请求头透传
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "seata.enabled=false", "dortera.workflow.client.ignored-http-headers=x-IGNORED"})
class WorkflowClientAutoConfigurationTest {

    static HttpServer server;
    // Filled by the server handler in arrival order, so index 0 is the first call and index 1 is
    // the second.
    static final List<String> paths = new ArrayList<>();
    static final List<Headers> headers = new ArrayList<>();

    // Runs before the context starts, so the server can bind a free port (port 0) and its actual
    // port can go into the discovery URI.
    @DynamicPropertySource
    static void serverUri(DynamicPropertyRegistry registry) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            headers.add(exchange.getRequestHeaders());
            // A fixed reply whose values the assertions on the result compare against.
            byte[] body = "{\"success\":true,\"data\":{\"procInstId\":\"p1\",\"procInstStatus\":\"APPROVING\"}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        registry.add("spring.cloud.discovery.client.simple.instances.yst-workflow[0].uri",
                () -> "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        @Bean
        FeignHeaderCustomizer testCustomizer() {
            // Its header must reach the server on both calls, which shows that customizers run
            // with or without a current request.
            return template -> template.header("X-Custom", "c1");
        }
    }

    @Autowired
    WorkflowService workflowService;

    @Test
    void servedRequestHeadersCustomizersAndXidGoAlong() {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/leave");
        request.addHeader("Authorization", "Bearer t1");
        request.addHeader("X-Ignored", "no");
        // Body headers that conflict with the call's own, which must keep Content-Type
        // application/json, as asserted below.
        request.addHeader("content-length", "999");
        request.addHeader("content-type", "text/plain");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        // The mock request has no XID header, so the XID asserted below reaches the call through
        // the bound Seata context, not through header copying.
        RootContext.bind("xid-1");
        WorkflowResult<ProcessInfo> result;
        try {
            result = workflowService.startProcess(StartProcessPayload.of("leave", "请假", "b1", null));
        } finally {
            RootContext.unbind();
            RequestContextHolder.resetRequestAttributes();
        }
        assertThat(result.isSuccess()).isTrue();
        assertThat(result.getData().getProcInstId()).isEqualTo("p1");
        assertThat(result.getData().getProcInstStatus()).isEqualTo(ProcInstStatus.APPROVING);
        assertThat(paths).containsExactly("/yst-workflow/workflow/api/startProcess");
        Headers sent = headers.get(0);
        assertThat(sent.getFirst("Authorization")).isEqualTo("Bearer t1");
        assertThat(sent.getFirst("X-Custom")).isEqualTo("c1");
        assertThat(sent.getFirst(RootContext.KEY_XID)).isEqualTo("xid-1");
        // Dropped because the configured x-IGNORED matches this name regardless of case.
        assertThat(sent.containsKey("X-Ignored")).isFalse();
        assertThat(sent.get("Content-Type")).containsExactly("application/json");

        // 没有正在处理的请求时不带请求头
        workflowService.canBackNodes("p1");
        // No request is bound now, so Authorization is absent while the customizer header is still
        // sent.
        assertThat(headers.get(1).containsKey("Authorization")).isFalse();
        assertThat(headers.get(1).getFirst("X-Custom")).isEqualTo("c1");
    }
}
