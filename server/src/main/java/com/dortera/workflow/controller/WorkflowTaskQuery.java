/*
 * Filter parameters for the to-do and completed task lists; on top of the BaseQuery fields, Lombok
 * builds equals, hashCode and toString that include the superclass fields.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.db.BaseQuery;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ApiModel("工作流任务查询参数")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class WorkflowTaskQuery extends BaseQuery {
    @ApiModelProperty("业务key")
    private String businessKey;
    /**
     * A list, so a single query can match tasks from several process definitions at once.
     */
    @ApiModelProperty("流程定义Keys")
    private List<String> procDefKeys;
    @ApiModelProperty("流程实例名称")
    private String procInstName;
    @ApiModelProperty("申请人ID")
    private String startUserId;
    @ApiModelProperty("申请人姓名")
    private String startUserName;
}
