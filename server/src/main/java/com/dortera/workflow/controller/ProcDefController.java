/*
 * Exposes REST endpoints for process definitions under /workflow/api/procDef and wraps every
 * answer in Result. Reads go straight to ProcDefDao, while saves and deletes go through
 * ProcDefService. The search and save paths stamp the tenant id from WorkflowUtils onto the
 * incoming object before it reaches the data layer.
 */
package com.dortera.workflow.controller;

import cn.hutool.core.collection.CollUtil;

import com.dortera.commons.web.Result;
import com.dortera.workflow.dao.ProcDefDao;
import com.dortera.workflow.entity.ProcDef;
import com.dortera.workflow.service.ProcDefService;
import com.dortera.workflow.utils.WorkflowUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程定义接口
 */
@Api(value = "流程定义", tags = "流程定义")
@RestController
@RequestMapping("/workflow/api/procDef")
public class ProcDefController {

    private final ProcDefDao procDefDao;
    private final ProcDefService procDefService;

    @ApiOperation("流程定义分页查询")
    @PostMapping("/search")
    public Result query(@RequestBody ProcDefQuery query) {
        // Overwrites any tenantId sent in the body, so the list and the count built from this one
        // query object share the same tenant filter.
        query.setTenantId(WorkflowUtils.getTenantId());
        // Sends the page rows together with the total count, both computed from the same filters.
        return Result.success(procDefDao.queryList(query), procDefDao.queryCount(query));
    }

    @ApiOperation("根据ID查询流程定义")
    @GetMapping("/{id}")
    public Result query(@PathVariable("id") long id) {
        return Result.success(procDefDao.queryById(id));
    }

    @ApiOperation("保存流程定义")
    @PostMapping("")
    public Result save(@RequestBody ProcDef entity) {
        // The tenant comes from WorkflowUtils, replacing whatever the request body held.
        entity.setTenantId(WorkflowUtils.getTenantId());
        return Result.success(procDefService.save(entity));
    }

    @ApiOperation("删除流程定义")
    @DeleteMapping("/{id}")
    public Result delete(@PathVariable("id") long id) {
        // Wraps the single id in a one-element list so the batch delete can be reused.
        procDefService.deleteByIds(CollUtil.newArrayList(id));
        return Result.success();
    }

    @ApiOperation("获取流程图xml")
    @GetMapping("/xml")
    public Result xml(long id) {
        return Result.success(procDefDao.queryXmlById(id));
    }

    @ApiOperation("保存流程图xml")
    @PostMapping("/xml")
    public Result saveXml(@RequestBody ProcDef entity) {
        return Result.success(procDefService.saveXml(entity));
    }

    @ApiOperation("所有流程流程实例")
    @GetMapping("/procDefs")
    public Result procDefs() {
        return Result.success(procDefDao.procDefs());
    }

    @ApiOperation("设置流程定义是否支持作废")
    @PostMapping("/supportInvalid")
    public Result supportInvalid(long id, boolean supportInvalid) {
        procDefDao.supportInvalid(id, supportInvalid);
        return Result.success();
    }

    /**
     * Spring supplies both collaborators through this single constructor.
     */
    public ProcDefController(final ProcDefDao procDefDao, final ProcDefService procDefService) {
        this.procDefDao = procDefDao;
        this.procDefService = procDefService;
    }
}
