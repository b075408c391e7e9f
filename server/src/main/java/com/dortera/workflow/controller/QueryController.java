/*
 * Supplies option lists for selection widgets under /workflow/api/query. It has three
 * parameterless GET endpoints, and each returns one QueryDao lookup wrapped in Result with no
 * paging or filtering.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.web.Result;
import com.dortera.workflow.dao.QueryDao;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 下拉查询接口
 */
@Api(value = "下拉查询", tags = "下拉查询")
@RestController
@RequestMapping("/workflow/api/query")
public class QueryController {

  private final QueryDao queryDao;

  @ApiOperation("查询所有流程类别")
  @GetMapping("/categorys")
  public Result categorys() {
    return Result.success(queryDao.categorys());
  }

  @ApiOperation("查询所有流程定义")
  @GetMapping("/procDefs")
  public Result procDefs() {
    return Result.success(queryDao.procDefs());
  }

  @ApiOperation("查询所有流程用户")
  @GetMapping("/users")
  public Result users() {
    // As with the two lookups above, nothing from the request narrows this list.
    return Result.success(queryDao.getUsers());
  }

  public QueryController(final QueryDao queryDao) {
    this.queryDao = queryDao;
  }
}
