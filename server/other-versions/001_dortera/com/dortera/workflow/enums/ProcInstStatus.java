/*
 * Lists the states of a process instance, each with a Chinese description and its matching
 * ApplyStatus.
 */
package com.dortera.workflow.enums;

public enum ProcInstStatus {
    /**
     * 未提交
     */
    NOTSUBMIT("未提交", ApplyStatus.DRAFT),
    /**
     * 审批中
     */
    APPROVING("审批中", ApplyStatus.DOING),
    /**
     * 审批通过
     */
    APPROVED("审批通过", ApplyStatus.COMPLETE),
    /**
     * 审批拒绝
     */
    REJECTED("审批拒绝", ApplyStatus.REJECTED),
    /**
     * 作废
     */
    INVALID("作废", ApplyStatus.VOID),
    /**
     * 中断执行
     */
    INTERRUPT("中断执行", ApplyStatus.DRAFT)
    ;

    private String desc;
    /**
     * NOTSUBMIT and INTERRUPT both map to ApplyStatus.DRAFT, so an ApplyStatus cannot be mapped
     * back to one instance status.
     */
    private ApplyStatus applyStatus;

    ProcInstStatus(String desc, ApplyStatus applyStatus) {
        this.desc = desc;
        this.applyStatus = applyStatus;
    }

    public String getDesc() {
        return desc;
    }
    public ApplyStatus getApplyStatus() {
        return applyStatus;
    }
}
