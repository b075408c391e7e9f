/*
 * Serves the task-instance search under /workflow/api/taskInst, passing the body's filters to
 * TaskInstDao.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.web.Result;
import com.dortera.workflow.dao.TaskInstDao;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 任务实例.
 */
@Api(value = "任务实例", tags = "任务实例")
@RestController
@RequestMapping("/workflow/api/taskInst")
public class TaskInstController {

  private final TaskInstDao taskInstDao;

  @ApiOperation("任务实例分页查询")
  @PostMapping("/search")
  public Result query(@RequestBody TaskInstQuery query) {
    // Unlike the definition and instance searches, only the row list is returned here, with no
    // total count alongside it.
    return Result.success(taskInstDao.queryList(query));
  }

  public TaskInstController(final TaskInstDao taskInstDao) {
    this.taskInstDao = taskInstDao;
  }
}
