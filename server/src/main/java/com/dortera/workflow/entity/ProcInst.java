/*
 * Maps a process instance to the wf_procInst table, extending BaseEntity with instance id, name,
 * business key and status.
 */
package com.dortera.workflow.entity;

import com.dortera.commons.annotations.Table;
import com.dortera.commons.db.BaseEntity;
import com.dortera.workflow.enums.ProcInstStatus;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Table(name = "wf_procInst")
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ProcInst extends BaseEntity {
    private String procInstId; // 流程实例id
    private String procInstName; // 流程实例名称
    private String businessKey; // 业务key
    private ProcInstStatus status; // 状态
}
