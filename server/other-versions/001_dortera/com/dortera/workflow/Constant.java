/*
 * Holds two mutable static workflow settings: the default key of the first process step and a
 * prefix for activity changes.
 */
package com.dortera.workflow;

public class Constant {

    /**
     * 流程第一个环节默认KEY值。
     * 启用后，工作流执行到该环节将会更新实例状态为审批中，审批通过后更新为已审批。审批不通过，状态为未提交或审核未通过。
     */
    public static String FIRST_TASK_DEF_KEY = "createrSubmit";

    /**
     * 变更节点的前缀
     */
    public static String CHANGE_ACTIVITY_PREFIX = "Change activity to ";
}
