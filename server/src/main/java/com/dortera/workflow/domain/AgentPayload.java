package com.dortera.workflow.domain;

import java.util.Date;
import java.util.List;
import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 保存代理人的参数
 */
@Data
public class AgentPayload {

    /**
     * 租户ID
     */
    private String tenantId;

    /**
     * 被代理人（当前用户）ID
     */
    private Long userId;

    /**
     * 流程定义KEY
     */
    @NotBlank(message = "流程定义KEY不能为空")
    private String procDefKey;

    /**
     * 代理人ID
     */
    private List<String> agentUserIds;

    /**
     * 代理开始时间
     */
    private Date startTime;

    /**
     * 代理结束时间
     */
    private Date endTime;
}
