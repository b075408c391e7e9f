/*
 * Offers two management endpoints under /workflow/api/procManage. One reads a user's task
 * situation and the other reassigns task handlers. Both hand the work to ProcManageService and
 * wrap the outcome in Result.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.web.Result;
import com.dortera.workflow.payload.TaskhandlerPayLoad;
import com.dortera.workflow.service.ProcManageService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程管理查询接口
 */
@Api(value = "流程管理", tags = "流程管理")
@RestController
@RequestMapping("/workflow/api/procManage")
public class ProcManageController {

  private final ProcManageService procManageService;

  @ApiOperation("查询指定用户的任务情况")
  @GetMapping("/{userId}/taskInfo")
  public Result taskInfo(@PathVariable String userId) {
    return Result.success(procManageService.taskInfo(userId));
  }

  @ApiOperation("重置任务处理人")
  @PostMapping("/resetTaskhandler")
  public Result resetTaskhandler(@RequestBody @Validated TaskhandlerPayLoad payLoad) {
    procManageService.resetTaskAssignee(payLoad);
    // Returns an empty success once the service call completes without throwing.
    return Result.success();
  }

  public ProcManageController(final ProcManageService procManageService) {
    this.procManageService = procManageService;
  }
}
