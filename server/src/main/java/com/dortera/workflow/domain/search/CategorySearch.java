package com.dortera.workflow.domain.search;

import lombok.Data;

/**
 * 流程类别列表项
 */
@Data
public class CategorySearch {

    /**
     * 类别ID
     */
    private Long id;

    /**
     * 租户ID
     */
    private String tenantId;

    /**
     * 类别名称
     */
    private String name;

    /**
     * 类别下的流程定义数
     */
    private Long processNum;
}
