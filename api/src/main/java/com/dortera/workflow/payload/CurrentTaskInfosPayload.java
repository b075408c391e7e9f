/*
 * Request body for fetching the current tasks of several process instances in one call.
 */
package com.dortera.workflow.payload;

import java.util.HashSet;

import lombok.Data;

/**
 * 批量获取当前任务信息的参数
 */
@Data
public class CurrentTaskInfosPayload {

    /**
     * 流程实例ID
     */
    private HashSet<String> procInstIds;

    /**
     * Stores the given set itself, so later changes to that set show through.
     */
    public static CurrentTaskInfosPayload of(HashSet<String> procInstIds) {
        CurrentTaskInfosPayload payload = new CurrentTaskInfosPayload();
        payload.setProcInstIds(procInstIds);
        return payload;
    }
}
