package com.dortera.workflow.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 用户的角色
 */
@Data
public class UserRole {

    /**
     * 用户ID
     */
    private long userId;

    /**
     * 角色ID
     */
    private List<Long> roleIds = new ArrayList<>();
}
