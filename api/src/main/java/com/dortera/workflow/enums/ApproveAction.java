/*
 * Two approval actions, agree and reject, each with a Chinese label returned by getDesc.
 */
package com.dortera.workflow.enums;

/**
 * 审批动作
 */
public enum ApproveAction {
    AGREE("通过"),
    REJECT("驳回");

    private String desc;

    private ApproveAction(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
