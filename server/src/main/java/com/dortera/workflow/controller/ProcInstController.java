/*
 * Serves the paged process-instance search under /workflow/api/procInst, taking the filter object
 * from the request body and answering with rows and a total in one Result.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.web.Result;
import com.dortera.workflow.dao.ProcInstDao;
import com.dortera.workflow.service.ProcInstService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程实例接口
 */
@Api(value = "流程实例", tags = "流程实例")
@RestController
@RequestMapping("/workflow/api/procInst")
public class ProcInstController {

  private final ProcInstDao procInstDao;
  private final ProcInstService procInstService;

  @ApiOperation("流程实例分页查询")
  @PostMapping("/search")
  public Result query(@RequestBody ProcInstQuery query) {
    // The rows come from ProcInstService while the total comes straight from ProcInstDao. Both
    // receive the same query object, so they apply identical filters.
    return Result.success(procInstService.queryList(query), procInstDao.queryCount(query));
  }

  public ProcInstController(
      final ProcInstDao procInstDao, final ProcInstService procInstService) {
    this.procInstDao = procInstDao;
    this.procInstService = procInstService;
  }
}
