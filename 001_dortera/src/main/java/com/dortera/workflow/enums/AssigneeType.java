package com.dortera.workflow.enums;

/**
 * FIXED_USERS and FIXED_ROLES pair with assigneeUserIds and assigneeRoleIds in TaskNodeConfig.
 */
public enum AssigneeType {
    /** 动态指定 */
    DYNAMIC("动态指定"),
    /** 固定审批人 */
    FIXED_USERS("固定用户"),
    /** 固定审批角色 */
    FIXED_ROLES("固定流程角色");

    private String desc;
    AssigneeType(String desc) {
        this.desc = desc;
    }
}
