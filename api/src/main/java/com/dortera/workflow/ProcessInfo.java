package com.dortera.workflow;

import com.dortera.workflow.enums.ProcInstStatus;

import lombok.Data;

/**
 * 流程实例信息
 */
@Data
public class ProcessInfo {

    /**
     * 流程实例ID
     */
    private String procInstId;

    /**
     * 流程实例状态
     */
    private ProcInstStatus procInstStatus;
}
