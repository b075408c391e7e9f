/*
 * Holds the filters for the paged process-instance search on top of BaseQuery's paging fields.
 * Each field with a SearchField annotation also carries the SQL condition whose single ?
 * placeholder its value is meant to fill.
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
 * 流程实例查询参数
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@ApiModel("流程实例查询参数")
public class ProcInstQuery extends BaseQuery {

  @ApiModelProperty("流程实例名称")
  @SearchField("wpi.procInstName like ? ")
  private String procInstName;

  @ApiModelProperty("流程定义名称")
  @SearchField("pd.NAME_ like ?")
  private String procDefName;

  @ApiModelProperty("流程定义KEY")
  @SearchField("pd.KEY_ like ?")
  private String procDefKey;

  @ApiModelProperty("业务KEY")
  @SearchField("pi.BUSINESS_KEY_ = ?")
  private String businessKey;

  @ApiModelProperty("流程发起人")
  @SearchField("pi.START_USER_ID_ = ?")
  private String startUserId;

  /**
   * Matches by name, not by id: the value fills the like in the sub-select on sys_user.first_name,
   * and an instance qualifies when its START_USER_ID_ is among the ids returned.
   */
  @ApiModelProperty("流程发起人姓名")
  @SearchField("pi.START_USER_ID_ in (select id from sys_user where first_name like ? )")
  private String startUserName;

  @ApiModelProperty("状态(审批中,审批通过,作废)")
  @SearchField("wpi.status=?")
  private String status;

  /**
   * Unlike the other fields, this one and exception have no SearchField condition attached.
   */
  @ApiModelProperty("挂起状态(all 全部,suspended 挂起)")
  private String suspensionState;

  @ApiModelProperty("是否异常订单")
  private Boolean exception;

  @ApiModelProperty("流程类别ID")
  @SearchField("wpd.categoryId = ?")
  private Long categoryId;
}
