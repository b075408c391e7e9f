/*
 * Carries eight string fields describing a task within a process (tenant, process and task keys,
 * task name, business key, handler and two free-form parameters) as a plain mutable object, built
 * field by field through setters or in one step through the static factory.
 */
package com.dortera.workflow.payload;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field, plus the
 * no-argument constructor that the factory calls.
 */
@Data
public class TaskCompletedPayload {
    /**
     * 租户Id
     */
    private String tenantId;
    /**
     * 流程KEY
     */
    private String procDefKey;
    /**
     * 任务KEY
     */
    private String taskKey;
    /**
     * 任务名称
     */
    private String taskName;
    /**
     * 业务主键
     */
    private String businessKey;
    /**
     * 处理人
     */
    private String taskHandler;
    /**
     * 自定义参数
     */
    private String customParams;

    /**
     * 自定义参数2
     */
    private String customParams2;

    /**
     * All eight arguments are positional Strings, so swapping two of them, such as taskKey and
     * taskName, still compiles; nulls are stored as given because nothing is checked.
     */
    public static TaskCompletedPayload of(String tenantId, String procDefKey, String taskKey, String taskName, String businessKey, String taskHandler, String customParams, String customParams2) {
        TaskCompletedPayload payload = new TaskCompletedPayload();
        payload.setTenantId(tenantId);
        payload.setProcDefKey(procDefKey);
        payload.setTaskKey(taskKey);
        payload.setTaskName(taskName);
        payload.setBusinessKey(businessKey);
        payload.setTaskHandler(taskHandler);
        payload.setCustomParams(customParams);
        payload.setCustomParams2(customParams2);
        return payload;
    }
}
