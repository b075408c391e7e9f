/*
 * Connects leave requests to the workflow engine. Listing reads the leaves through LeaveDao and
 * then adds each one's current task name and back message, fetched in a single batch keyed by
 * process instance id. Saving inserts a leave as NOTSUBMIT and can start approval at once.
 * Starting approval begins a HUI_QIAN process with the day count and per-activity user lists as
 * variables, then stores the instance id, APPROVING status, time and starter on the leave. save
 * and approve(long) run under @Transactional.
 */
package com.dortera.workflowdemo.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;

import com.dortera.workflow.ProcessInfo;
import com.dortera.workflow.TaskInfo;
import com.dortera.workflow.dao.UserDao;
import com.dortera.workflow.enums.ProcInstStatus;
import com.dortera.workflow.service.WorkflowServiceImpl;
import com.dortera.workflow.utils.CollUtils;
import com.dortera.workflowdemo.controller.LeaveQuery;
import com.dortera.workflowdemo.dao.LeaveDao;
import com.dortera.workflowdemo.entity.Leave;
import com.dortera.workflowdemo.enums.ProcDefKey;
import com.dortera.workflowdemo.vo.LeaveVo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class LeaveService {

    private final LeaveDao leaveDao;
    private final WorkflowServiceImpl workflowService;
    private final UserDao userDao;


    public List<LeaveVo> queryList(LeaveQuery query) {
        List<LeaveVo> leaveVos = leaveDao.queryList(query);
        if (CollectionUtils.isNotEmpty(leaveVos)) {
            // Leaves without a process instance are filtered out; a duplicate procInstId would
            // make toMap throw IllegalStateException.
            Map<String, LeaveVo> map = leaveVos.stream().filter(leaveVo -> StringUtils.isNotBlank(leaveVo.getProcInstId())).collect(Collectors.toMap(LeaveVo::getProcInstId, Function.identity()));
            // Returns early when no leave has been submitted, so the workflow is not queried.
            if (map == null || map.isEmpty()) {
                return leaveVos;
            } else {
                // Keys of the returned map are looked up in map; ids missing from the result leave
                // that leave's task name and back message unset.
                Map<String, TaskInfo> taskInfoMap = workflowService.currentTaskInfos(CollUtils.toHashSet(map.keySet()));
                taskInfoMap.forEach((key, value) -> {
                    LeaveVo leaveVo = map.get(key);
                    leaveVo.setCurrentTaskNames(value.getTaskName());
                    leaveVo.setBackMessage(value.getBackMessage());
                });
            }
        }
        return leaveVos;
    }

    @Transactional
    public long save(Leave entity) {
        // Status is forced to NOTSUBMIT whatever the caller sent, and only the four listed columns
        // are inserted.
        entity.setAppr_status(ProcInstStatus.NOTSUBMIT.name());
        long id = leaveDao.save(entity, CollectionUtil.newArrayList("days", "reason", "createUserId", "appr_status"));
        // With submit set, approval starts inside the same transaction as the insert.
        if (entity.isSubmit()) {
            approve(entity);
        }
        return id;
    }

    @Transactional
    public long approve(long id) {
        // Reloads the row so approve has the stored days and createUserId.
        Leave entity = leaveDao.queryById(id);
        approve(entity);
        return id;
    }

    private void approve(Leave entity) {
        //审批流程
        HashMap<String, Object> variables = new HashMap<>();
        variables.put("days", entity.getDays());

        // Process variables keyed by activity id, each holding a list of user id strings.
        variables.put("Activity_01baru6", CollUtil.newArrayList("1", "319833044814266368"));
        variables.put("Activity_05hekr7", CollUtil.newArrayList("1", "319833044814266368"));
        // The title is the creator's name plus the day count, so 3 days gives "<name>-请假申请(3天)".
        // The business key is the leave id as a string, which LeaveDao.apprComplete parses back.
        ProcessInfo processInfo = workflowService.startProcess(
                ProcDefKey.HUI_QIAN.name(),
                userDao.queryName(entity.getCreateUserId()) + "-请假申请(" + entity.getDays() + "天)",
                "" + entity.getId(),
                variables);

        entity.setAppr_proc_inst_id(processInfo.getProcInstId());
        entity.setAppr_status(ProcInstStatus.APPROVING.name());
        entity.setAppr_time(new Date());
        entity.setAppr_create_user_id(entity.getCreateUserId());
        // Only the four approval columns are updated.
        leaveDao.updateById(entity,
                CollectionUtil.newArrayList("appr_status", "appr_proc_inst_id", "appr_time", "appr_create_user_id"));
    }



}
