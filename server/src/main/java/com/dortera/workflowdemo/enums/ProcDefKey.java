/*
 * Process definition keys, where a constant's name is what is passed as the key to startProcess.
 */
package com.dortera.workflowdemo.enums;

public enum ProcDefKey {
    LEAVE("请假流程"),
    MULTIPATH("请假流程"),
    HUI_QIAN("会签流程"),;

    private String desc;

    ProcDefKey(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
