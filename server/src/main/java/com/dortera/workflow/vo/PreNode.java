package com.dortera.workflow.vo;

import java.util.Date;

import lombok.Data;

/**
 * 历史用户任务节点
 */
@Data
public class PreNode {

    /**
     * 节点KEY
     */
    private String taskDefKey;

    /**
     * 处理人
     */
    private String assignee;

    /**
     * 结束时间
     */
    private Date endTime;
}
