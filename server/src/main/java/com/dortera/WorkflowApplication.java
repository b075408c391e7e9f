/*
 * Starts the workflow service as a Spring Boot application, and @ServletComponentScan also
 * registers scanned @WebServlet, @WebFilter and @WebListener classes.
 */
package com.dortera;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;

/**
 * 工作流服务启动类
 */
@SpringBootApplication
@ServletComponentScan
public class WorkflowApplication {

    public static void main(String[] args) {
        SpringApplication.run(WorkflowApplication.class, args);
    }
}
