package com.dortera.workflow.controller;

import com.dortera.commons.annotations.SearchField;
import com.dortera.commons.db.BaseQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 用户查询参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class UserQuery extends BaseQuery {

    /**
     * 用户名
     */
    @SearchField("u.username like ?")
    private String username;

    /**
     * 姓名
     */
    @SearchField("u.last_name like ?")
    private String lastname;
}
