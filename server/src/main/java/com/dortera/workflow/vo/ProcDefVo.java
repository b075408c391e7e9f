package com.dortera.workflow.vo;

import lombok.Data;

/**
 * 流程定义（按类别分组的列表项）
 */
@Data
public class ProcDefVo {

    /**
     * 流程类别名称
     */
    private String categoryName;

    /**
     * 流程定义名称
     */
    private String procDefName;

    /**
     * 流程定义KEY
     */
    private String key;

    /**
     * 状态
     */
    private String state;
}
