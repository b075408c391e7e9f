/*
 * Identifies one task node of a process for a tenant and a business record, plus two free-form
 * custom strings. Lombok supplies the accessors, and the static factory of builds it in one call.
 */
package com.dortera.workflow.payload;

import lombok.Data;

@Data
public class TaskAssigneePayload {

    /**
     * 租户编码
     */
    private String tenantId;


    /**
     * 流程定义key
     */
    private String procDefKey;

    /**
     * 流程节点id
     */
    private String taskKey;

    /**
     * 业务id
     */
    private String businessKey;


    /**
     * 自定义参数
     */
    private String customParams;

    /**
     * Second free-form parameter. It is set through the same factory as customParams.
     */
    private String customParams2;

    /**
     * All six parameters are Strings, so swapping any two, such as taskKey and businessKey, still
     * compiles and silently fills the wrong fields.
     */
    public static TaskAssigneePayload of(String tenantId, String procDefKey, String taskKey,
                                                 String businessKey,String customParams,String customParams2){
        TaskAssigneePayload payload = new TaskAssigneePayload();

        payload.setTenantId(tenantId);
        payload.setProcDefKey(procDefKey);
        payload.setTaskKey(taskKey);
        payload.setBusinessKey(businessKey);
        payload.setCustomParams(customParams);
        payload.setCustomParams2(customParams2);

        return payload;
    }
}
