/*
 * Manages leave requests and ties each one to an approval process. queryList reads leave rows from
 * the DAO and, for those that already have a process instance id, fills in the current approval
 * task names fetched in one batch call. save stores a new leave as not submitted and, when the
 * entity is flagged for submission, goes on to approval. approve(long) loads an existing row and
 * does the same. The private approve starts the LEAVE process and writes the instance id,
 * approving status, time and submitter back to the same row.
 */
package com.dortera.workflowdemo.service;

import cn.hutool.core.collection.CollectionUtil;

import com.dortera.workflow.dao.UserDao;
import com.dortera.workflow.enums.ProcInstStatus;
import com.dortera.workflow.service.WorkflowServiceImpl;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @desc 请假服务类
 *
 */
@Service
public class LeaveService {

    private static final Logger log = LoggerFactory.getLogger(LeaveService.class);
    private final LeaveDao leaveDao;
    // 审批服务
    private final WorkflowServiceImpl workflowService;
    private final UserDao userDao;

    public List<LeaveVo> queryList(LeaveQuery query) {
        List<LeaveVo> leaveVos = leaveDao.queryList(query);
        if (CollectionUtils.isNotEmpty(leaveVos)) {
            // Rows with a blank process instance id are left out, and Collectors.toMap throws
            // IllegalStateException if two rows share the same id.
            Map<String, LeaveVo> map = leaveVos.stream().filter(leaveVo -> StringUtils.isNotBlank(leaveVo.getProcInstId())).collect(Collectors.toMap(LeaveVo::getProcInstId, Function.identity()));
            if (map != null && !map.isEmpty()) {
                // 批量获取流程实例当前审批节点名称
                Map<String, String> currentTaskNames = workflowService.currentTaskNames(map.keySet());

                // 组装流程实例当前审批节点名称
                currentTaskNames.forEach((key, value) -> {
                    LeaveVo leaveVo = map.get(key);
                    leaveVo.setCurrentTaskNames(value);
                });
            }
        }
        return leaveVos;
    }

    /**
     * 保存数据
     */
    @Transactional
    public long save(Leave entity) {
        // The status is always set to NOTSUBMIT first; approve then replaces it with APPROVING
        // when submission is requested.
        entity.setAppr_status(ProcInstStatus.NOTSUBMIT.name());
        // 保存数据
        long id = leaveDao.save(entity, CollectionUtil.newArrayList("days", "reason", "createUserId", "appr_status"));
        // 保存后提交审批
        if (entity.isSubmit()) {
            approve(entity);
        }
        return id;
    }

    /**
     * 提交审批
     */
    @Transactional
    public long approve(long id) {
        // If no row matches the id, entity is null and approve throws NullPointerException at
        // getDays.
        Leave entity = leaveDao.queryById(id);
        approve(entity);
        return id;
    }

    /**
     * 提交审批
     */
    private void approve(Leave entity) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("days", entity.getDays());
        // The process title is the creator's name plus the day count, for example
        // "<name>-请假申请(3天)". The leave id, as a string, is the business key.
        String processInstanceId = workflowService.startProcess(ProcDefKey.LEAVE.name(),
                userDao.queryName(entity.getCreateUserId()) + "-请假申请(" + entity.getDays() + "天)",
                entity.getId() + "", variables, "1", entity.getCreateUserId() + "");
        // 更新审批状态和审批信息
        entity.setAppr_proc_inst_id(processInstanceId);
        entity.setAppr_status(ProcInstStatus.APPROVING.name());
        entity.setAppr_time(new Date());
        entity.setAppr_create_user_id(entity.getCreateUserId());
        // Only the four approval columns are updated, and the fields saved earlier stay untouched.
        leaveDao.updateById(entity, CollectionUtil.newArrayList("appr_status", "appr_proc_inst_id",
                "appr_time", "appr_create_user_id"));
    }


    public LeaveService(final LeaveDao leaveDao, final WorkflowServiceImpl workflowService, final UserDao userDao) {
        this.leaveDao = leaveDao;
        this.workflowService = workflowService;
        this.userDao = userDao;
    }
}
