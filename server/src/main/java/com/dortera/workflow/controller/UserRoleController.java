/*
 * Takes a user-role record from a POST request body, hands it to the service layer to save, and
 * replies with an empty success result.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.web.Result;
import com.dortera.workflow.domain.UserRole;
import com.dortera.workflow.service.UserRoleService;

import lombok.RequiredArgsConstructor;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/workflow/api/userRole")
@RequiredArgsConstructor
public class UserRoleController {
	
	private final UserRoleService userRoleService;
	
	@PostMapping
	public Result save(@RequestBody UserRole userRole) {
		userRoleService.save(userRole);
		// This line is reached only if save returns without throwing.
		return Result.success();
	}

}
