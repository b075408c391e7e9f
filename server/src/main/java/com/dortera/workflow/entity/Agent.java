/*
 * Maps a workflow agent record to table wf_agent. For one process definition key, it lists the
 * agent user IDs and the start and end of the agency period.
 */
package com.dortera.workflow.entity;

import com.dortera.commons.annotations.SqlIgnore;
import com.dortera.commons.annotations.Table;
import com.dortera.commons.db.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Date;
import java.util.List;

/**
 * 流程代理人
 */
@Data
@Table(name = "wf_agent")
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class Agent extends BaseEntity {
    private String procDefKey; // 流程定义Key

    /**
     * SqlIgnore keeps this field out of the persisted columns.
     */
    @SqlIgnore
    private String procDefName; // 流程定义名称(查询时关联wf_procDef)

    private List<String> agentUserIds; // 代理人

    private Date startTime; // 开始时间

    private Date endTime; // 结束时间
}
