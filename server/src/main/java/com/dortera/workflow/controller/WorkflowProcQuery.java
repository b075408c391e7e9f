package com.dortera.workflow.controller;

import com.dortera.commons.annotations.SearchField;
import com.dortera.commons.db.BaseQuery;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 我的流程查询参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class WorkflowProcQuery extends BaseQuery {

    /**
     * 业务KEY
     */
    @SearchField("pi.BUSINESS_KEY_ like ?")
    private String businessKey;

    /**
     * 流程定义KEY
     */
    @SearchField("pd.KEY_ = ?")
    private String procDefKey;

    /**
     * 流程实例名称
     */
    @SearchField("wpi.procInstName like ?")
    private String procInstName;

    /**
     * 流程实例状态
     */
    private List<String> statusList;
}
