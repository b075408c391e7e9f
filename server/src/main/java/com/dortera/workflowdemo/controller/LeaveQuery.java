package com.dortera.workflowdemo.controller;

import com.dortera.commons.annotations.SearchField;
import com.dortera.commons.db.BaseQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 请假单查询参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LeaveQuery extends BaseQuery {

    /**
     * 申请人ID
     */
    @SearchField("createUserId = ?")
    private String createUserId;
}
