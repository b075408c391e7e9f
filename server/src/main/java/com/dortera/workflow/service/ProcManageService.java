/*
 * Lists and hands over the open tasks of one user within the current tenant. Both methods run the
 * same engine query: tasks of the tenant from WorkflowUtils.getTenantId where the user is assignee
 * or candidate. What taskInfo shows is therefore what resetTaskAssignee moves. Each moved task
 * also gets a comment recorded through CommentService under the calling user's id.
 */
package com.dortera.workflow.service;

import com.dortera.commons.utils.JwtUtils;
import com.dortera.workflow.TaskInfo;
import com.dortera.workflow.enums.ActionType;
import com.dortera.workflow.payload.TaskhandlerPayLoad;
import com.dortera.workflow.utils.WorkflowUtils;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.flowable.task.api.Task;
import org.flowable.engine.TaskService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程管理：查看、重置指定用户（当前租户内）的任务
 */
@Service
@RequiredArgsConstructor
public class ProcManageService {

    private final TaskService taskService;

    private final CommentService commentService;

    /**
     * 指定用户（作为处理人或候选人）的未完成任务
     */
    public List<TaskInfo> taskInfo(String userId) {
        return taskService.createTaskQuery().taskTenantId(WorkflowUtils.getTenantId()).taskCandidateOrAssigned(userId).list().stream().map(task -> {
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.setProcInstId(task.getProcessInstanceId());
            taskInfo.setTaskId(task.getId());
            taskInfo.setTaskName(task.getName());
            taskInfo.setTaskDefKey(task.getTaskDefinitionKey());
            return taskInfo;
        }).collect(Collectors.toList());
    }

    /**
     * 将原处理人的未完成任务（处理人或候选人）交给新处理人
     */
    @Transactional
    public void resetTaskAssignee(TaskhandlerPayLoad payLoad) {
        String currentUserId = JwtUtils.getUserId();
        // The task list is fetched once before any change, so reassignments made inside the loop
        // do not change which tasks are visited.
        for (Task task : taskService.createTaskQuery().taskTenantId(WorkflowUtils.getTenantId()).taskCandidateOrAssigned(payLoad.getUserId()).list()) {
            commentService.addComment(currentUserId, ActionType.CHANGE_TASK_ASSIGNESS, task.getProcessInstanceId(),
                    task.getId(), task.getTaskDefinitionKey(), "重置任务处理人");
            // A task assigned directly to the old user simply gets the new user as assignee;
            // otherwise the old user is only a candidate, so that one candidate entry is deleted
            // and the new user added, leaving other candidates untouched.
            if (payLoad.getUserId().equals(task.getAssignee())) {
                taskService.setAssignee(task.getId(), payLoad.getNewUserId());
            } else {
                taskService.deleteCandidateUser(task.getId(), payLoad.getUserId());
                taskService.addCandidateUser(task.getId(), payLoad.getNewUserId());
            }
        }
    }
}
