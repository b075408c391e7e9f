/*
 * Lombok generates the accessors for the same set of fields as the created-process record, with
 * times and status kept as strings.
 */
package com.dortera.workflow.vo;

import lombok.Data;

/**
 * <p>
 * 我审批过的流程
 * </p>
 */
@Data
public class MyParticipateProcess {
    private String procDefKey;
    private String processInstanceId;
    private String businessKey;
    private String startTime;
    private String endTime;
    private String startUser;
    private String procInstName;
    private String status;
    private String taskLeaders;
}
