/*
 * Maps a process category to table wf_category. Only the name is declared here; id and tenant come
 * from BaseEntity.
 */
package com.dortera.workflow.entity;

import com.dortera.commons.annotations.Table;
import com.dortera.commons.db.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 流程类别
 */
@Data
@Table(name = "wf_category")
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class Category extends BaseEntity {
    private String name; // 类别名称
}
