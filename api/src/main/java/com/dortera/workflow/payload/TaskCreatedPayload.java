/*
 * Carries the identifiers, assignees, comment and two free-form parameter strings of a created
 * task as a mutable bean, with Lombok generating accessors, equals, hashCode and toString, and a
 * static factory filling all nine fields in one call.
 */
package com.dortera.workflow.payload;

import com.dortera.workflow.CommentInfo;
import lombok.Data;

import java.util.Set;

/**
 * No field is final, so the constructor Lombok adds here takes no arguments, and the factory below
 * relies on it.
 */
@Data
public class TaskCreatedPayload {
    private String tenantId;
    private String procDefKey;
    private String taskKey;
    private String taskName;
    private String businessKey;
    /**
     * The generated equals and hashCode include this set, so changing a shared set after storing
     * the payload in a hash-based collection changes its hash.
     */
    private Set<String> taskAssignees;
    private CommentInfo commentInfo;
    private String customParams;

    private String customParams2;

    /**
     * The assignee set is stored by reference, not copied, so later changes by the caller show
     * through. Nulls are kept as given.
     */
    public static TaskCreatedPayload of(String tenantId, String procDefKey, String taskKey, String taskName, String businessKey, Set<String> taskAssignees, CommentInfo commentInfo, String customParams, String customParams2) {
        TaskCreatedPayload payload = new TaskCreatedPayload();
        payload.setTenantId(tenantId);
        payload.setProcDefKey(procDefKey);
        payload.setTaskKey(taskKey);
        payload.setTaskName(taskName);
        payload.setBusinessKey(businessKey);
        payload.setTaskAssignees(taskAssignees);
        payload.setCommentInfo(commentInfo);
        payload.setCustomParams(customParams);
        payload.setCustomParams2(customParams2);
        return payload;
    }
}
