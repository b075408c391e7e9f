package com.dortera.workflow.vo;

import lombok.Data;

/**
 * 用户
 */
@Data
public class UserVo {

    /**
     * 用户ID
     */
    private Long id;

    /**
     * 名
     */
    private String firstname;

    /**
     * 姓名
     */
    private String lastname;

    /**
     * 用户名
     */
    private String username;
}
