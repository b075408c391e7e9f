/*
 * Holds one historical workflow activity shown when choosing a rollback target, with its reviewer,
 * rejection comment and the reviewers of the activities rolled back with it. Lombok's @Data
 * generates the plain accessors, and the two hand-written methods derive rollback facts from
 * deleteReason alone.
 */
package com.dortera.workflow.vo;

import com.dortera.workflow.Constant;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 回退节点返回数据
 **/
@Data
public class BackNode {

    /**
     * 历史节点ID
     */
    private String actId;

    /**
     * 历史节点所在的执行ID
     */
    private String executionId;

    /**
     * 节点名称
     */
    private String actName;

    /**
     * 节点类型
     */
    private String actType;

    /**
     * 节点标识
     */
    private String actDefKey;

    /**
     * 审核时间
     */
    private LocalDateTime endTime;


    /**
     * 如果发生过驳回, 这个属性有值.
     * 实际对应删除原因: deleteReason  属性.
     */
    private String deleteReason;

    /**
     * 驳回类型
     */
    private String commentType;

    /**
     * 驳回原因
     */
    private String commentMessage;

    /**
     * 用户名称
     */
    private String username;

    private String userId;

    /**
     * (回退同时撤销的)中间所有节点的 审核人
     */
    private List<String> usernames = new ArrayList<>();

    /**
     * 是否被 回退过
     */
    public boolean isBack() {
        // The blank check comes first, so a null or whitespace reason yields false before
        // startsWith is called.
        return StringUtils.isNotBlank(deleteReason) && deleteReason.startsWith(Constant.CHANGE_ACTIVITY_PREFIX);
    }

    /**
     * 回退到那个节点了
     */
    public String getMoveToActDefKey() {
        if (StringUtils.isNotBlank(deleteReason) && deleteReason.startsWith(Constant.CHANGE_ACTIVITY_PREFIX)) {
            // replace removes every occurrence of the prefix, not only the leading one; with
            // prefix P, the reason "Papprove" gives "approve".
            return deleteReason.replace(Constant.CHANGE_ACTIVITY_PREFIX, "");
        }
        // Same condition as isBack, so this is null exactly when isBack is false.
        return null;
    }
}
