/*
 * Starts an example Spring Boot service that uses the workflow client. It adds one
 * FeignHeaderCustomizer, so every call to the workflow service carries a fixed example header.
 */
package com.dortera.workflowexample;

import com.dortera.workflow.config.FeignHeaderCustomizer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例业务服务：引入工作流客户端 API 后即可注入 WorkflowService
 */
@SpringBootApplication
public class WorkflowExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(WorkflowExampleApplication.class, args);
    }

    /**
     * 自定义请求头：每次调用工作流服务都带上
     */
    @Bean
    public FeignHeaderCustomizer exampleHeaderCustomizer() {
        // Applied by the client's interceptor after any copied request headers.
        return requestTemplate -> requestTemplate.header("X-Workflow-Example", "workflow-example");
    }
}
