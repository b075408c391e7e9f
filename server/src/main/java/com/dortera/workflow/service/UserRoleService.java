/*
 * Replaces a user's role set with the given list inside one transaction, so the delete and the
 * inserts commit or roll back together.
 */
package com.dortera.workflow.service;

import com.dortera.workflow.dao.UserRoleDao;
import com.dortera.workflow.domain.UserRole;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户角色
 */
@Service
@RequiredArgsConstructor
public class UserRoleService {

    private final UserRoleDao userRoleDao;

    /**
     * 保存用户的角色：先删除用户原有的角色，再逐个添加
     */
    @Transactional
    public void save(UserRole userRole) {
        userRoleDao.delete(userRole.getUserId());
        // An empty roleIds list leaves the user with no roles.
        for (Long roleId : userRole.getRoleIds()) {
            userRoleDao.add(userRole.getUserId(), roleId);
        }
    }
}
