/*
 * Resolves per-node workflow settings and builds the action state a user sees on a process
 * instance. queryByDefKey looks up a node's config by process definition key and task definition
 * id, and on first lookup creates and saves an empty one. queryByProcInstId checks the Flowable
 * history for the instance. It then fills a TaskNodeVo from the user's first pending task and any
 * withdrawable node, reading their configs through queryByDefKey. taskLeadersTypes lists assignee
 * types as value/label pairs.
 */
package com.dortera.workflow.service;

import com.dortera.commons.utils.JwtUtils;
import com.dortera.workflow.Constant;
import com.dortera.workflow.dao.ProcDefDao;
import com.dortera.workflow.dao.TaskNodeConfigDao;
import com.dortera.workflow.dao.TaskNodeConfigVariableConditionDao;
import com.dortera.workflow.dao.UserDao;
import com.dortera.workflow.dao.WorkflowDao;
import com.dortera.workflow.domain.TaskNodeVo;
import com.dortera.workflow.domain.TodoTaskNode;
import com.dortera.workflow.entity.ProcDef;
import com.dortera.workflow.entity.TaskNodeConfig;
import com.dortera.workflow.enums.AssigneeType;
import com.dortera.workflow.utils.WorkflowUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.HistoryService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class TaskNodeConfigService {

    private static final Logger log = LoggerFactory.getLogger(TaskNodeConfigService.class);
    private final WorkflowDao workflowDao;
    private final TaskNodeConfigDao taskNodeConfigDao;
    private final HistoryService historyService;
    private final ProcDefDao procDefDao;
    private final UserDao userDao;
    private final TaskNodeConfigVariableConditionDao taskNodeConfigVariableConditionDao;

    /**
     * Returns the stored config, or saves a new one carrying the current tenant and the given keys
     * so the next call finds it. Variable conditions are loaded only for a config that already
     * existed.
     */
    public TaskNodeConfig queryByDefKey(String procDefKey, String taskDefId) {
        TaskNodeConfig taskNodeConfig = taskNodeConfigDao.query(procDefKey, taskDefId);
        if(taskNodeConfig==null) {
            taskNodeConfig = new TaskNodeConfig();
            taskNodeConfig.setTenantId(WorkflowUtils.getTenantId());
            taskNodeConfig.setProcDefKey(procDefKey);
            taskNodeConfig.setTaskDefId(taskDefId);
            taskNodeConfigDao.save(taskNodeConfig);
        } else {
            taskNodeConfig.setVariableConditionList(taskNodeConfigVariableConditionDao.queryList("configId", taskNodeConfig.getId()));
        }
        return taskNodeConfig;
    }


    /**
     * A blank procInstId fails the Assert with IllegalArgumentException. Other problems with the
     * instance are reported through errMsg on the returned object instead of being thrown.
     */
    public TaskNodeVo queryByProcInstId(String procInstId, String currentUserId) {
        Assert.hasText(procInstId, "流程实例ID不能为空");

        TaskNodeVo taskNodeVo = new TaskNodeVo();
        taskNodeVo.setProcInstId(procInstId);

        taskNodeVo.setCurrentUserId(currentUserId);

        HistoricProcessInstance historicProcessInstance = historyService.createHistoricProcessInstanceQuery().processInstanceId(procInstId).singleResult();
        // A missing instance and an instance with an end time each get a message. Only a running
        // instance gets its action flags filled in.
        if(historicProcessInstance == null) {
            taskNodeVo.setErrMsg("流程实例ID(" + procInstId + ")不存在或已删除");
        } else if(historicProcessInstance.getEndTime() != null) {
            taskNodeVo.setErrMsg("流程已经结束,请开发请检查代码,使用审批状态来使<Action>组件不显示!");
        } else {

            // Invalidation support comes from the process definition matched by the instance's
            // definition key.
            ProcDef procDef = procDefDao.query("key",historicProcessInstance.getProcessDefinitionKey());
            taskNodeVo.setSupportInvalid(procDef.getSupportInvalid());

            List<TodoTaskNode> todoTaskNodes = workflowDao.todoTaskIds(procInstId, currentUserId);
            log.info("当前登录人(" + currentUserId + ")可审批的任务节点:" + todoTaskNodes);

            // When the user has several pending tasks, only the first is used. With none, the task
            // id and the reject, delegation and transfer flags keep their defaults.
            if(CollectionUtils.isNotEmpty(todoTaskNodes)) {
                TodoTaskNode todoTaskNode = todoTaskNodes.get(0);
                taskNodeVo.setTaskId(todoTaskNode.getTaskId());
                taskNodeVo.setTaskDefKey(todoTaskNode.getTaskDefKey());

                // The task counts as the first node when its definition key equals
                // Constant.FIRST_TASK_DEF_KEY.
                taskNodeVo.setFirstTaskNote(Constant.FIRST_TASK_DEF_KEY.equals(todoTaskNode.getTaskDefKey()));

                // Looking up the config may create and save one for this node.
                TaskNodeConfig taskNodeConfig = this.queryByDefKey(todoTaskNode.getProcDefKey(),todoTaskNode.getTaskDefKey());
                taskNodeVo.setSupportRejectedFrom(taskNodeConfig.isSupportRejectedFrom());
                taskNodeVo.setSupportDelegation(taskNodeConfig.isSupportDelegation());
                taskNodeVo.setSupportTransfer(taskNodeConfig.isSupportTransfer());
            }

            String canWithdrawTaskDefKey = workflowDao.canWithdrawTaskDefKey(procInstId, currentUserId);

            // If the query finds no withdrawable node but the current user started the instance,
            // the first node becomes the withdraw target. For example, a starter with a blank
            // result gets FIRST_TASK_DEF_KEY.
            if(StringUtils.isBlank(canWithdrawTaskDefKey) && historicProcessInstance.getStartUserId().equals(currentUserId)) {
                canWithdrawTaskDefKey = Constant.FIRST_TASK_DEF_KEY;
            }
            taskNodeVo.setWithdrawTaskDefKey(canWithdrawTaskDefKey);

            // Withdraw support is read from the config of the target node under the instance's
            // definition key, not the pending task's key.
            if(StringUtils.isNotBlank(canWithdrawTaskDefKey)) {
                TaskNodeConfig taskNodeConfig = this.queryByDefKey(historicProcessInstance.getProcessDefinitionKey(),canWithdrawTaskDefKey);
                taskNodeVo.setSupportWithdraw(taskNodeConfig.isSupportWithdraw());
            }

        }

        return taskNodeVo;
    }



    /**
     * Builds one map per AssigneeType constant in declaration order, with the enum name as value
     * and its description as label. LinkedHashMap keeps value before label in each entry.
     */
    public List<Map<String,String>> taskLeadersTypes() {
        List<Map<String,String>> list = new ArrayList<>();
        for (AssigneeType assigneeType : AssigneeType.values()) {
            Map<String,String> map = new LinkedHashMap<>();
            map.put("value",assigneeType.name());
            map.put("label",assigneeType.getDesc());
            list.add(map);
        }
        return list;
    }


    public TaskNodeConfigService(final WorkflowDao workflowDao,
                                 final TaskNodeConfigDao taskNodeConfigDao,
                                 final HistoryService historyService,
                                 final ProcDefDao procDefDao,
                                 final UserDao userDao,
                                 final TaskNodeConfigVariableConditionDao taskNodeConfigVariableConditionDao) {
        this.workflowDao = workflowDao;
        this.taskNodeConfigDao = taskNodeConfigDao;
        this.historyService = historyService;
        this.procDefDao = procDefDao;
        this.userDao = userDao;
        this.taskNodeConfigVariableConditionDao = taskNodeConfigVariableConditionDao;
    }
}
