/*
 * Lists the actions that can be taken on a workflow task or process instance, each holding a
 * Chinese description.
 */
package com.dortera.workflow.enums;

public enum ActionType {
    SUBMIT("提交"),
    AGREE("通过"),
    AUTO_AGREE("连续通过"),

    REJECTED("驳回"),
    REVOKE("撤回"),
    ADD_SIGN_BEFORE("前加签"),
    ADD_SIGN_AFTER("后加签"),
    INVALID("作废"),

    CHANGE_TASK_ASSIGNESS("修改任务负责人"),
    ADMIN_AGREE("往后推一个节点"),
    INTERRUPT("中断执行");

    private String desc;
    ActionType (String desc){
        this.desc = desc;
    }
}
