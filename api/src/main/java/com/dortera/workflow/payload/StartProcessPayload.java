/*
 * Request body that startProcess posts to start a process instance. It holds the definition key,
 * the instance name, the business key and the starting variables.
 */
package com.dortera.workflow.payload;

import java.util.HashMap;

import lombok.Data;

/**
 * 开始流程Payload
 */
@Data
public class StartProcessPayload {
    /**
     * 流程定义的KEY
     */
    private String processDefinitionKey;

    /**
     * 流程实例的名称
     */
    private String procInstName;

    /**
     * 流程实例的业务key （系统编号）
     */
    private String businessKey;

    /**
     * 流程实例启动的流程变量
     */
    private HashMap<String, Object> variables;

    /**
     * Each argument is stored unchanged. The variables map is kept by reference, so later changes
     * the caller makes to it still show in the payload.
     */
    public static StartProcessPayload of(String processDefinitionKey, String procInstName, String businessKey, HashMap<String, Object> variables){
        StartProcessPayload payload = new StartProcessPayload();
        payload.setProcessDefinitionKey(processDefinitionKey);
        payload.setProcInstName(procInstName);
        payload.setBusinessKey(businessKey);
        payload.setVariables(variables);
        return payload;
    }
}
