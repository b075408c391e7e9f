/*
 * Holds one task node's settings for a process definition in wf_task_node_config: assignment data
 * and flags for withdraw, reject, add-sign, delegation and transfer.
 */
package com.dortera.workflow.entity;

import com.dortera.commons.annotations.SqlIgnore;
import com.dortera.commons.annotations.Table;
import com.dortera.commons.db.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

@Data
@Table(name = "wf_task_node_config")
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TaskNodeConfig extends BaseEntity {
    @NotNull
    private String procDefKey; // 流程定义Key

    @NotNull
    private String taskDefId; // 任务节点定义key

    /**
     * The DYNAMIC default applies to new objects until a setter overrides it.
     */
    private String assigneeType = "DYNAMIC"; // 分配人类型(要执行的)
    
    private String customParams; // 自定义参数

    private String customParams2; // 自定义参数2
    
    /**
     * Both assignee lists start empty rather than null, so callers can add to them without a null
     * check.
     */
    private List<String> assigneeUserIds = new ArrayList<>(); // 执行人

    private List<String> assigneeRoleIds = new ArrayList<>(); // 执行角色

    @SqlIgnore
    private List<TaskNodeConfigVariableCondition> variableConditionList; // 流程变量条件(单独保存)

    private boolean supportWithdraw = true; // 支持撤回

    private boolean supportRejectedFrom = true; // 支持驳回来源 [A]

    private boolean supportRejectedTo = true; // 支持驳回至此节点 [B]

    private boolean supportAddSignBefore = false; // 支持前加签 [A]

    private boolean supportAddSignAfter = false; // 支持后加签 [A]

    private boolean supportDelegation = false; // 支持流程委派 [A]

    private boolean supportTransfer = true; // 支持流程转办 [A]

    private int supportContinuousComplete = 1; // 支持同人任务连续完成
}
