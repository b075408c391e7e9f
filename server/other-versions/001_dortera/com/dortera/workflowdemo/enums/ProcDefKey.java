/*
 * Enumerates workflow process definition keys, each holding a description that getDesc returns.
 */
package com.dortera.workflowdemo.enums;

/**
 * @desc 流程定义key枚举
 */
public enum ProcDefKey {

    LEAVE("请假流程"),
    MULTIPATH("请假流程");

    private String desc;

    ProcDefKey(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

}
