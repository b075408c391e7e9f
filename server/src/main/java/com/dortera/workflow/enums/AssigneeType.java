/*
 * Lists the ways a task's assignee can be chosen, such as fixed users or roles, process variables,
 * or the starter and their leader.
 */
package com.dortera.workflow.enums;

public enum AssigneeType {
    /** 动态指定 */
    DYNAMIC("动态指定"),
    /** 固定审批人 */
    FIXED_USERS("固定用户"),
    /** 固定审批角色 */
    FIXED_ROLES("固定流程角色"),
    /** 流程变量指定 */
    VARIABLE("流程变量指定"),
    /** 流程变量作为条件指定 */
    VARIABLE2("流程变量作为条件指定"),
    /** 发起人 */
    START_USER("发起人"),
    /** 发起人的上级领导 */
    STARTER_LEADER("发起人的上级领导");

    private String desc;
    AssigneeType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
