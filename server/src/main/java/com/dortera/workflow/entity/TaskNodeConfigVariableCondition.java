/*
 * Maps one variable condition of a task node configuration, linked by configId. TaskNodeConfig
 * holds these in a SqlIgnore list, so they are stored as separate rows in their own table.
 */
package com.dortera.workflow.entity;

import com.dortera.commons.annotations.Table;
import com.dortera.commons.db.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

/**
 * 任务节点配置-流程变量条件(条件成立时由对应人员处理)
 */
@Data
@Table(name = "wf_task_node_config_variable_condition")
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TaskNodeConfigVariableCondition extends BaseEntity {
    private Long configId; // 任务节点配置id

    private String condition; // 条件表达式

    private List<String> assigneeUserIds; // 执行人
}
