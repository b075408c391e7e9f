/*
 * Lombok generates the accessors for one activity record. deleteReason alone drives both derived
 * values below: a record counts as a move when that reason begins with the change-activity prefix.
 */
package com.dortera.workflow.vo;

import com.dortera.workflow.Constant;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class BackNode {
    private String actId;
    private String executionId;
    private String actName;
    private String actType;
    private String actDefKey;
    private LocalDateTime endTime;
    private String deleteReason;
    private String commentType;
    private String commentMessage;
    private String username;
    /**
     * Starts empty rather than null, so callers can add names without a null check.
     */
    private List<String> usernames = new ArrayList<>();

    public boolean isBack() {
        return StringUtils.isNotBlank(deleteReason) && deleteReason.startsWith(Constant.CHANGE_ACTIVITY_PREFIX);
    }

    public String getMoveToActDefKey() {
        if (StringUtils.isNotBlank(deleteReason) && deleteReason.startsWith(Constant.CHANGE_ACTIVITY_PREFIX)) {
            // replace strips every occurrence of the prefix, and whatever remains is returned as
            // the target activity key.
            return deleteReason.replace(Constant.CHANGE_ACTIVITY_PREFIX, "");
        }
        return null;
    }
}
