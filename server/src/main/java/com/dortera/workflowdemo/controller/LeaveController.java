/*
 * REST endpoints for demo leave requests. Listing and saving take the current user id from
 * JwtUtils: listing uses it as the createUserId of the query, and saving stamps it as the creator.
 * Deletion checks that every given leave belongs to the caller before deleting any of them.
 * Fetching one leave and approving one are passed straight to LeaveDao and LeaveService.
 */
package com.dortera.workflowdemo.controller;

import com.dortera.commons.utils.JwtUtils;
import com.dortera.commons.web.Result;
import com.dortera.workflow.exception.WorkflowException;
import com.dortera.workflowdemo.dao.LeaveDao;
import com.dortera.workflowdemo.entity.Leave;
import com.dortera.workflowdemo.service.LeaveService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
@RequestMapping("/workflow/api/demo/leave")
public class LeaveController {

    private final LeaveDao leaveDao;
    private final LeaveService leaveService;

    @GetMapping("")
    public Result query(LeaveQuery query) {
        // Overwrites any createUserId the client sent with the id from the token.
        query.setCreateUserId(JwtUtils.getUserId());
        // The rows and the total count come from two separate calls that share the same query
        // object.
        return Result.success(leaveService.queryList(query), leaveDao.queryCount(query));
    }

    @GetMapping("/{id}")
    public Result query(@PathVariable("id") long id) {
        return Result.success(leaveDao.queryById(id));
    }

    @PostMapping("")
    public Result save(@RequestBody Leave entity) {
        // Long.parseLong throws NumberFormatException if the token gives no numeric id.
        entity.setCreateUserId(Long.parseLong(JwtUtils.getUserId()));
        return Result.success(leaveService.save(entity));
    }

    @PostMapping("/approve/{id}")
    public Result approve(@PathVariable("id") long id) {
        return Result.success(leaveService.approve(id));
    }

    @DeleteMapping("")
    public Result delete(@RequestParam("ids") List<Long> ids) {
        Long userId = Long.valueOf(JwtUtils.getUserId());
        // All ids are checked first, so one leave owned by someone else aborts the request before
        // anything is deleted.
        for (Long id : ids) {
            if (!userId.equals(leaveDao.queryById(id).getCreateUserId())) {
                throw new WorkflowException("只能删除自己的请假单");
            }
        }
        leaveDao.deleteByIds(ids);
        return Result.success();
    }

    @GetMapping("/longTime")
    public Result longTime(int i) {
        try {
            // Sleeps i seconds; for example, i=3 waits 3000 ms. A negative i makes Thread.sleep
            // throw IllegalArgumentException.
            Thread.sleep(i * 1000);
        } catch (InterruptedException e) {
            // An interrupt only prints the stack trace, and success is still returned.
            e.printStackTrace();
        }
        return Result.success("错误内容");
    }
}
