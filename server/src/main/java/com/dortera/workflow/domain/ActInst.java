/*
 * Holds one activity-instance record from a process run. getMoveToActDefKey derives the node the
 * instance was moved to from its delete reason.
 */
package com.dortera.workflow.domain;

import com.dortera.workflow.Constant;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 流程实例数据
 *
 */
@Data
public class ActInst {
    /**
     * 实例id
     */
    private String executionId;
    /**
     * 节点id
     */
    private String actDefKey;
    /**
     * 节点的业务类型
     */
    private String actType;
    /**
     * 任务办理人
     */
    private String taskAssignee;
    /**
     * 结束时间
     */
    private String endTime;
    /**
     * 删除原因
     */
    private String deleteReason;
    /**
     * 任务获取办理人的方式
     */
    private String className;

    /**
     * A blank reason, or one without the change-activity prefix, gives null. Otherwise the prefix
     * is stripped: the prefix followed by userTask2 returns userTask2. replace removes every
     * occurrence of the prefix, not only the leading one.
     */
    public String getMoveToActDefKey() {
        if (StringUtils.isNotBlank(deleteReason) && deleteReason.startsWith(Constant.CHANGE_ACTIVITY_PREFIX)) {
            return deleteReason.replace(Constant.CHANGE_ACTIVITY_PREFIX, "");
        }
        return null;
    }
}
