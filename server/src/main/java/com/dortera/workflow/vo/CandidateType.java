/*
 * Ways a workflow node's candidates can be chosen, each carrying a Chinese description.
 */
package com.dortera.workflow.vo;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum CandidateType {
    DYNAMIC("代码动态指定"),
    FIXED_USERS("固定人员"),
    FIXED_GROUP("固定组"),
    LEADER("上一节点处理人领导"),
    FLOW_ROLE("流程角色");
    private String desc;
}
