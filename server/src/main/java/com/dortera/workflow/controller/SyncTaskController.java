/*
 * Exposes one POST endpoint under /workflow/api/syncTask that pushes existing to-do tasks to the
 * OA system by calling SyncTaskService and returning its Result unchanged; the controller adds no
 * checks or state of its own.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.web.Result;
import com.dortera.workflow.service.SyncTaskService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "待办同步", tags = "待办同步")
@RestController
@RequestMapping("/workflow/api/syncTask")
@RequiredArgsConstructor
public class SyncTaskController {

    /**
     * Set by the constructor that Lombok generates for final fields.
     */
    private final SyncTaskService syncTaskService;

    @ApiOperation("同步历史待办到OA系统(只能执行一次)")
    @PostMapping("/syncHistoryTodoTask")
    public Result syncHistoryTodoTask() {
        return syncTaskService.syncHistoryTodoTask();
    }
}
