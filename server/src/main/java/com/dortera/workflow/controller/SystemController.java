/*
 * Provides two plain-text endpoints: one asks SpringUtils to shut the application down, and the
 * other holds its request thread for a fixed time.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.utils.SpringUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统接口.
 */
@Api(value = "系统", tags = "系统")
@RestController
@RequestMapping("/workflow/api")
public class SystemController {

  @ApiOperation("关机")
  @GetMapping("/shutdown")
  public String shutdown() {
    SpringUtils.shutdown();
    // This reply is only returned after the shutdown call comes back.
    return "shutdown";
  }

  @ApiOperation("延时")
  @GetMapping("/test")
  public String test() throws InterruptedException {
    System.out.println("进入休眠");
    // Blocks the serving thread for 20000 ms, that is 20 seconds, between the two console
    // messages.
    Thread.sleep(20000);
    System.out.println("休眠结束");
    return "shutdown";
  }
}
