/*
 * Carries search criteria for process definitions as plain fields; Lombok @Data generates
 * accessors, equals, hashCode and toString.
 */
package com.dortera.workflow.domain.search;

import lombok.Data;

@Data
public class ProcDefSearch {
    private String id; // 流程定义id

    private String categoryName; // 流程分类名称

    private String procDefName; // 流程定义名称

    private String procDefKey; // 流程定义Key

    private String appPrefixUrl; // 应用前置Url

    private String state; // 状态

    private Boolean supportInvalid; // 支持作废


}
