package com.dortera.workflow.controller;

import com.dortera.commons.annotations.SearchField;
import com.dortera.commons.db.BaseQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 任务实例查询参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TaskInstQuery extends BaseQuery {

    /**
     * 流程实例ID
     */
    @SearchField("pi.PROC_INST_ID_ = ?")
    private String processInstanceId;

    /**
     * 业务KEY
     */
    @SearchField("pi.BUSINESS_KEY_ = ?")
    private String businessKey;

    /**
     * 流程定义KEY
     */
    @SearchField("pd.KEY_ = ?")
    private String procDefKey;

    /**
     * 任务名称
     */
    @SearchField("task.NAME_ like ?")
    private String taskName;
}
