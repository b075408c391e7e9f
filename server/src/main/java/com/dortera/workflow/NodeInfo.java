/*
 * Holds a process instance's user-task and end nodes in order, with a cursor into that list and,
 * for each node, who last acted on it and when.
 */
package com.dortera.workflow;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * 流程实例运行节点信息
 */
@Data
public class NodeInfo {

    /**
     * 当前节点在 nodes 中的下标（流程已结束时为 Integer.MAX_VALUE）
     */
    private int currentNodeIndex;

    /**
     * 按流程顺序排列的用户任务节点及结束节点
     */
    private List<Node> nodes;

    @Data
    public static class Node {

        /**
         * 节点KEY
         */
        private String nodeKey;

        /**
         * 节点名称
         */
        private String nodeName;

        /**
         * 最后操作人
         */
        private String lastOptUserName;

        /**
         * 最后操作时间
         */
        private LocalDateTime lastOptTime;
    }
}
