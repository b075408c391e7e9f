package com.dortera.commons.db;

import lombok.Data;

/**
 * 实体基类：主键与租户
 */
@Data
public class BaseEntity {

    /**
     * 主键
     */
    private Long id;

    /**
     * 租户ID
     */
    private String tenantId;
}
