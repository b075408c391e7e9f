/*
 * Describes one task node on the to-do page for the current user. The @JsonIgnore configuration
 * flags stay out of JSON. The public getXxxAble methods combine those flags with whether a task id
 * is present and whether this is the first form-filling node. Jackson serializes those methods as
 * properties such as completeAble and withdrawAble.
 */
package com.dortera.workflow.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 待办任务页 节点信息
 */
@Data
public class TaskNodeVo {
    /**
     * 流程实例id
     */
    private String procInstId;
    /**
     * 当前用户id
     */
    private String currentUserId;
    /**
     * 任务id
     */
    private String taskId;
    /**
     * 任务节点id
     */
    private String taskDefKey;
    /**
     * 撤回的任务节点id
     */
    private String withdrawTaskDefKey;
    /**
     * 错误信息
     */
    private String errMsg;
    /**
     * 是不是首次填单节点
     */
    private boolean isFirstTaskNote = false;

    /**
     * 支持撤回 [配置项]
     */
    @JsonIgnore
    private boolean supportWithdraw = false;
    /**
     * 可以驳回到 [配置项]
     */
    @JsonIgnore
    private boolean supportRejectedFrom = false;
    /**
     * 可以委派 (可以配置) [配置项]
     */
    @JsonIgnore
    private boolean supportDelegation = false;
    /**
     * 可以转办 (可以配置) [配置项]
     */
    @JsonIgnore
    private boolean supportTransfer = false;

    /**
     *  作废 [配置项]
     */
    @JsonIgnore
    private boolean supportInvalid;


    public boolean getCompleteAble(){
        // 任务存在可以办理
        return StringUtils.isNotBlank(taskId);
    }
    /**
     * Unlike the other actions, withdrawal does not need a current task. It depends on
     * withdrawTaskDefKey being set, so it can be true while taskId is blank.
     */
    public boolean getWithdrawAble(){
        // 支持撤回  并且能找到 撤回的定义id 且 非初始节点
       return supportWithdraw && StringUtils.isNotBlank(withdrawTaskDefKey) && !isFirstTaskNote;
    }

    /**
     * Rejection, delegation and transfer share one rule: the flag is configured, a task exists and
     * the node is not the first one. For example, supportRejectedFrom true with a blank taskId
     * gives false.
     */
    public boolean getRejectedFromAble(){
        return supportRejectedFrom && getCompleteAble() && !isFirstTaskNote;
    }

    public boolean getDelegationAble(){
        return supportDelegation && getCompleteAble() && !isFirstTaskNote;
    }

    public boolean getTransferAble(){
        return supportTransfer && getCompleteAble() && !isFirstTaskNote;
    }

    /**
     * This is the only action that needs isFirstTaskNote true, so it can never be enabled together
     * with withdraw, reject, delegate or transfer.
     */
    public boolean getInvalidAble(){
        // 支持 & 可操作 & 且是头节点
        return supportInvalid && getCompleteAble() && isFirstTaskNote;
    }
}
