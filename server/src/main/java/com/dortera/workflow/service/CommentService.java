/*
 * Builds and persists an operation record for a workflow action. The tenant comes from
 * WorkflowUtils and the time from the server clock at the moment of the call.
 */
package com.dortera.workflow.service;

import com.dortera.workflow.dao.CommentDao;
import com.dortera.workflow.entity.Comment;
import com.dortera.workflow.enums.ActionType;
import com.dortera.workflow.utils.WorkflowUtils;

import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 审批意见
 */
@Service
@RequiredArgsConstructor
public class CommentService {

    private final CommentDao commentDao;

    /**
     * 记录一条审批意见（操作记录）
     */
    public void addComment(String userId, ActionType actionType, String procInstId, String taskId,
                           String taskDefKey, String message) {
        Comment comment = new Comment();
        comment.setTenantId(WorkflowUtils.getTenantId());
        comment.setUserId(userId);
        comment.setType(actionType);
        comment.setProcInstId(procInstId);
        comment.setTaskId(taskId);
        comment.setTaskDefKey(taskDefKey);
        comment.setMessage(message);
        // The time is stamped here rather than taken from the caller, so it always reflects when
        // the record was written.
        comment.setTime(new Date());
        commentDao.save(comment);
    }
}
