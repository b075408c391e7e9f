/*
 * Holds the filters for the paged process-definition search on top of BaseQuery's paging fields.
 * Each field carries the SQL condition whose placeholder its value fills.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.annotations.SearchField;
import com.dortera.commons.db.BaseQuery;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 流程定义查询参数
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@ApiModel("流程定义查询参数")
public class ProcDefQuery extends BaseQuery {

    @ApiModelProperty("流程分类id")
    @SearchField("c.id = ?")
    private String categoryId;
    @ApiModelProperty("流程定义名称")
    @SearchField("pd.name like ?")
    private String procDefName;
    @ApiModelProperty("流程定义KEY")
    @SearchField("pd.key like ?")
    private String procDefKey;
    @ApiModelProperty("流程状态")
    @SearchField("pd.state = ?")
    private String state;
    /**
     * ProcDefController.query sets this from the current tenant before searching, replacing
     * whatever the client sent.
     */
    @ApiModelProperty("租户ID")
    @SearchField("pd.tenantId = ?")
    private String tenantId;
}
