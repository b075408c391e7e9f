package com.dortera.workflow.domain;

import lombok.Data;

/**
 * 流程定义
 */
@Data
public class ProcessDefinitionHistory {
    /**
     * ID
     */
    private String id;
    /**
     * 流程定义key
     */
    private String procDefKey;
    /**
     * 版本
     */
    private String version;
    /**
     * 是否是最新发布的版本
     */
    private boolean isLatestVersion = false;
    /**
     * 是否被挂起
     */
    private Boolean isSuspended;
    /**
     * 未完流程实例数
     */
    private Long runingProcInst;
    /**
     * 已完成流程实例数
     */
    private Long endProcInst;
    /**
     * 总流程实例数
     */
    private Long totalProcInst;
}
