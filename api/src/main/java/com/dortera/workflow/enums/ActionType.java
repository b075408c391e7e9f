/*
 * Enumerates the actions that can be taken on a process or its tasks, each constant paired with a
 * fixed Chinese label.
 */
package com.dortera.workflow.enums;

public enum ActionType {

    /*************进程操作***************/
    SUBMIT("提交"),
    BATCH_SUBMIT("批量提交"),
    AGREE("通过"),
    DISAGREE("不通过"),
    BATCH_AGREE("批量通过"),
    AUTO_AGREE("连续审批"),
    REJECTED("驳回"),
    REVOKE("撤回"),
    ADD_SIGN_BEFORE("前加签"),
    ADD_SIGN_AFTER("后加签"),
    DELEGATION("委派"),
    TRANSFER("转办"),
    INVALID("作废"),
    CHANGE_TASK_ASSIGNESS("修改任务负责人"),
    ADMIN_AGREE("往后推一个节点"),
    INTERRUPT("中断执行"),
    DELETE("删除");

    private String desc;

    private ActionType(String desc) {
        this.desc = desc;
    }

    /**
     * Returns the label given in the constant's declaration; name() and valueOf still work on the
     * constant name, not this label.
     */
    public String getDesc() {
        return desc;
    }
}
