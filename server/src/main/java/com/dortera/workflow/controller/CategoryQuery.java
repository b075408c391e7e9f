package com.dortera.workflow.controller;

import com.dortera.commons.annotations.SearchField;
import com.dortera.commons.db.BaseQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 流程类别查询参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CategoryQuery extends BaseQuery {

    /**
     * 类别名称
     */
    @SearchField("c.name like ?")
    private String name;

    /**
     * 租户ID
     */
    @SearchField("c.tenantId = ?")
    private String tenantId;
}
