/*
 * Lombok generates the accessors for one listed process instance; start time, end time and status
 * are held as plain strings.
 */
package com.dortera.workflow.vo;

import lombok.Data;

/**
 * <p>
 * 我创建的流程
 * </p>
 */
@Data
public class MyCreateProcess {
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
