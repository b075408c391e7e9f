/*
 * Pairs a process instance id with task names, with Lombok-generated accessors, equality and
 * toString.
 */
package com.dortera.workflow.domain;

import lombok.Data;

@Data
public class TaskName {
    private String procInstId;
    private String taskNames;
}
