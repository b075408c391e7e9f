/*
 * Maps a process definition to table wf_procDef. ProcDefService sets state to DESIGN on first save
 * and later updates only category, name, key and app prefix URL, while saveXml writes the diagram
 * xml separately.
 */
package com.dortera.workflow.entity;

import com.dortera.commons.annotations.Table;
import com.dortera.commons.db.BaseEntity;
import com.dortera.workflow.enums.ProcDefStatus;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 流程定义
 */
@Data
@Table(name = "wf_procDef")
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ProcDef extends BaseEntity {
    private Long categoryId; // 流程类别id

    private String name; // 流程定义名称

    private String key; // 流程定义Key

    private String appPrefixUrl; // 应用前置Url

    private ProcDefStatus state; // 状态

    private Boolean supportInvalid; // 支持作废

    private String xml; // 流程图xml
}
