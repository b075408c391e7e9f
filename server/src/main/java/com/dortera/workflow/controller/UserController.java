/*
 * Serves user lookups over HTTP GET by binding request parameters into a query object and
 * answering with the matching rows plus their total.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.web.Result;
import com.dortera.workflow.dao.UserDao;

import lombok.RequiredArgsConstructor;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/workflow/api/user")
@RequiredArgsConstructor
public class UserController {
	
	private final UserDao userDao;
	
	@GetMapping("")
	public Result query(UserQuery query) {
		// The list and the count run as two separate calls with the same query object.
		return Result.success(userDao.queryList(query), userDao.queryCount(query));
	}
	

}
