/*
 * Holds shared string values: a first task definition key, a prefix for activity-change text, an
 * HTML resource path prefix, three sys_ names, and keys for action types and a temporary assignee.
 */
package com.dortera.workflow;

/**
 * 常量
 *
 */
public class Constant {
    /**
     * 首节点
     */
    public static String FIRST_TASK_DEF_KEY = "createrSubmit";

    public static String CHANGE_ACTIVITY_PREFIX = "Change activity to ";

    public static final String RESOURCE_PREFIX = "/workflow/api/html/";

    public static final String SYS_USER = "sys_user";

    public static final String SYS_TENANT_USER = "sys_tenant_user";

    public static final String SYS_EMPLOYEE_ORG = "sys_employee_org";

    public static final String ACTION_TYPE = "ACTION_TYPE";

    public static final String ACTION_TYPE_TRANSFER = "ACTION_TYPE_TRANSFER";

    public static final String TEMP_ASSIGNEE = "TEMP_ASSIGNEE";


}
