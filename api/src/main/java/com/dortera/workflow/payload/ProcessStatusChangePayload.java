/*
 * Carries a change in a process instance's status, along with its tenant, process definition key,
 * business key and handling comment. Lombok @Data generates the accessors, and the static factory
 * of fills all five fields in one call.
 */
package com.dortera.workflow.payload;

import com.dortera.workflow.CommentInfo;
import com.dortera.workflow.enums.ProcInstStatus;

import lombok.Data;

@Data
public class ProcessStatusChangePayload {

    /**
     * 租户编号
     */
    private String tenantId;

    /**
     * 流程定义key
     */
    private String procDefKey;

    /**
     * 工作流状态
     */
    private ProcInstStatus procInstStatus;

    /**
     * 流程业务id
     */
    private String businessKey;

    /**
     * 处理信息
     */
    private CommentInfo commentInfo;

    /**
     * Arguments are stored in the same order as the fields are declared. Nulls are kept as given,
     * because no check is made.
     */
    public static ProcessStatusChangePayload of(String tenantId,String procDefKey, ProcInstStatus procInstStatus,
                                                String businessKey,CommentInfo commentInfo ){
        ProcessStatusChangePayload payload = new ProcessStatusChangePayload();

        payload.setTenantId(tenantId);
        payload.setProcDefKey(procDefKey);
        payload.setProcInstStatus(procInstStatus);
        payload.setBusinessKey(businessKey);
        payload.setCommentInfo(commentInfo);

        return payload;
    }
}
