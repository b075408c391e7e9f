/*
 * Serves reads and writes of per-node task configuration. Reads go through TaskNodeConfigService.
 * save writes directly through TaskNodeConfigDao and TaskNodeConfigVariableConditionDao inside one
 * transaction, taking the tenant from WorkflowUtils. queryByProcInstId takes the user from the JWT
 * rather than from a request parameter.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.utils.JwtUtils;
import com.dortera.commons.web.Result;
import com.dortera.workflow.dao.TaskNodeConfigDao;
import com.dortera.workflow.dao.TaskNodeConfigVariableConditionDao;
import com.dortera.workflow.entity.TaskNodeConfig;
import com.dortera.workflow.entity.TaskNodeConfigVariableCondition;
import com.dortera.workflow.exception.WorkflowException;
import com.dortera.workflow.service.TaskNodeConfigService;
import com.dortera.workflow.utils.WorkflowUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "任务节点配置", tags = "任务节点配置")
@RestController
@RequestMapping("/workflow/api/taskNodeConfig")
@RequiredArgsConstructor
public class TaskNodeConfigController {

    private final TaskNodeConfigDao taskNodeConfigDao;
    private final TaskNodeConfigVariableConditionDao taskNodeConfigVariableConditionDao;

    private final TaskNodeConfigService taskNodeConfigService;

    @ApiOperation("读取任务节点配置")
    @GetMapping("")
    public Result queryByDefKey(String procDefKey, String taskDefId) {
        return Result.success(taskNodeConfigService.queryByDefKey(procDefKey, taskDefId));
    }

    @ApiOperation("保存任务节点配置(实时)")
    @PostMapping("")
    @Transactional
    public Result save(@Validated @RequestBody TaskNodeConfig taskNodeConfig) {
        // A config without an id is rejected before any write, so this endpoint only saves configs
        // whose id the client already holds.
        if (taskNodeConfig.getId() == null) {
            throw new WorkflowException("保存失败,请刷新页面再试");
        }
        String tenantId = WorkflowUtils.getTenantId();

        // Overwrites any tenant sent by the client with the caller's tenant, and the same value is
        // stamped on every condition below.
        taskNodeConfig.setTenantId(tenantId);
        taskNodeConfigDao.save(taskNodeConfig);

        // Conditions are replaced as a whole. All old rows for this config are deleted, then the
        // submitted list is added back, so a null or empty list leaves the config with no
        // conditions. Under @Transactional, a runtime exception from any add also undoes this
        // delete and the save above.
        taskNodeConfigVariableConditionDao.delete("configId", taskNodeConfig.getId());
        if (CollectionUtils.isNotEmpty(taskNodeConfig.getVariableConditionList())) {
            for (TaskNodeConfigVariableCondition taskNodeConfigVariableCondition : taskNodeConfig.getVariableConditionList()) {
                taskNodeConfigVariableCondition.setConfigId(taskNodeConfig.getId());
                taskNodeConfigVariableCondition.setTenantId(tenantId);
                taskNodeConfigVariableConditionDao.add(taskNodeConfigVariableCondition);
            }
        }
        return Result.success(taskNodeConfig.getId());
    }

    @ApiOperation("读取任务节点配置")
    @GetMapping("/queryByProcInstId")
    public Result queryByProcInstId(String processInstanceId) {
        String currentUserId = JwtUtils.getUserId();
        return Result.success(taskNodeConfigService.queryByProcInstId(processInstanceId, currentUserId));
    }

}
