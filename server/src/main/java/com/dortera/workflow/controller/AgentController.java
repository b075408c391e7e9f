/*
 * Serves agent records over REST. GET returns the matching list with its total count, limited
 * through the caller's user id. POST saves an agent entry, with its user id and tenant taken from
 * the request context rather than trusted from the body.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.utils.JwtUtils;
import com.dortera.workflow.utils.WorkflowUtils;
import com.dortera.commons.web.Result;
import com.dortera.workflow.dao.AgentDao;
import com.dortera.workflow.domain.AgentPayload;

import lombok.RequiredArgsConstructor;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/workflow/api/agent")
@RequiredArgsConstructor
public class AgentController {

    private final AgentDao agentDao;

    @GetMapping("")
    public Result query(AgentQuery query) {
        // Replaces any currentUserId bound from request parameters with the id from the JWT.
        query.setCurrentUserId(JwtUtils.getUserId());
        return Result.success(agentDao.queryList(query), agentDao.queryCount(query));
    }

    @PostMapping("")
    public Result save(@RequestBody @Validated AgentPayload agentPayload) {
        // Long.parseLong throws NumberFormatException when the JWT user id is null or not numeric.
        agentPayload.setUserId(Long.parseLong(JwtUtils.getUserId()));
        agentPayload.setTenantId(WorkflowUtils.getTenantId());
        agentDao.save(agentPayload);
        return Result.success();
    }
}
