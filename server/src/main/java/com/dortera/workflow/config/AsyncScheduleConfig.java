/*
 * Turns on Spring scheduling and @Async support and registers a named executor for asynchronous
 * calls.
 */
package com.dortera.workflow.config;

import java.util.concurrent.Executor;

import org.springframework.boot.task.TaskExecutorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 定时任务(SyncDataJob)与异步调用(ThirdApiServiceImpl 的 @Async("threadPoolTaskExecutor"))
 */
@Configuration
@EnableScheduling
@EnableAsync
public class AsyncScheduleConfig {

    /**
     * 声明为 Executor: 不挤掉流程引擎按名称取用的 taskExecutor
     */
    @Bean("threadPoolTaskExecutor")
    public Executor threadPoolTaskExecutor(TaskExecutorBuilder builder) {
        // The builder supplies Spring Boot's configured pool settings; only the thread name prefix
        // is added, marking these threads in logs.
        return builder.threadNamePrefix("third-api-").build();
    }
}
