/*
 * Implements the engine's callbacks for the leave demo: it picks task handlers from the leave
 * record and marks the record approved when its process status changes to APPROVED. A process
 * counts as a leave process when its definition key equals a ProcDefKey constant name; any other
 * key gets an empty successful result. Created and completed task events are acknowledged without
 * action.
 */
package com.dortera.workflowdemo.callback;

import com.dortera.workflow.Constant;
import com.dortera.workflow.WorkflowCallBack;
import com.dortera.workflow.WorkflowResult;
import com.dortera.workflow.dao.UserDao;
import com.dortera.workflow.enums.ProcInstStatus;
import com.dortera.workflow.payload.ProcessStatusChangePayload;
import com.dortera.workflow.payload.TaskAssigneePayload;
import com.dortera.workflow.payload.TaskCompletedPayload;
import com.dortera.workflow.payload.TaskCreatedPayload;
import com.dortera.workflowdemo.dao.LeaveDao;
import com.dortera.workflowdemo.entity.Leave;
import com.dortera.workflowdemo.enums.ProcDefKey;

import java.util.ArrayList;
import java.util.Arrays;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 请假demo作为业务方的工作流回调：只处理 ProcDefKey 中的流程，其他流程返回空的成功结果
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class LeaveWorkflowCallBack implements WorkflowCallBack {

    private final LeaveDao leaveDao;
    private final UserDao userDao;

    /**
     * 首节点由请假申请人处理，其他节点由申请人的上级领导处理
     */
    @Override
    public WorkflowResult<ArrayList<String>> taskAssignee(TaskAssigneePayload payload) {
        ArrayList<String> userIds = new ArrayList<>();
        if (isLeaveProcess(payload.getProcDefKey())) {
            // The business key must be the numeric leave id; a non-numeric key throws
            // NumberFormatException.
            Leave leave = leaveDao.queryById(Long.parseLong(payload.getBusinessKey()));
            String applicant = String.valueOf(leave.getCreateUserId());
            if (Constant.FIRST_TASK_DEF_KEY.equals(payload.getTaskKey())) {
                userIds.add(applicant);
            } else {
                // Every node other than the first goes to the applicant's leaders within the
                // payload's tenant, as returned by the dao.
                userIds.addAll(userDao.queryLeaderUserId(applicant, payload.getTenantId()));
            }
        }
        // Non-leave processes reach here with an empty list.
        return WorkflowResult.success(userIds);
    }

    @Override
    public WorkflowResult<Void> taskCreated(TaskCreatedPayload payload) {
        return WorkflowResult.success(null);
    }

    @Override
    public WorkflowResult<Void> taskCompleted(TaskCompletedPayload payload) {
        return WorkflowResult.success(null);
    }

    /**
     * 流程审批通过后，请假单的审批状态置为审批通过
     */
    @Override
    public WorkflowResult<Void> processStatusChange(ProcessStatusChangePayload payload) {
        if (isLeaveProcess(payload.getProcDefKey()) && payload.getProcInstStatus() == ProcInstStatus.APPROVED) {
            log.info("请假单({})审批通过", payload.getBusinessKey());
            leaveDao.apprComplete(payload.getBusinessKey());
        }
        return WorkflowResult.success(null);
    }

    private boolean isLeaveProcess(String procDefKey) {
        // Compares enum constant names exactly, so the key must match in case as well.
        return Arrays.stream(ProcDefKey.values()).anyMatch(key -> key.name().equals(procDefKey));
    }
}
