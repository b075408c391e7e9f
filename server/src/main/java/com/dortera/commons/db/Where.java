/*
 * Pairs SQL condition fragments with their bound values in matching order; getSql joins the
 * fragments with AND, and with none returns an always-true condition so a where clause still forms
 * valid SQL.
 */
package com.dortera.commons.db;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 查询条件对象，包含sql列表和values对象
 */
@Data
public class Where {
    /**
     * SQL列表，未使用and连接
     */
    private List<String> sqls = new ArrayList<>();
    /**
     * 参数列表
     */
    private List<Object> values = new ArrayList<>();

    public String getSql() {
        if (CollectionUtils.isNotEmpty(sqls)) {
            return StringUtils.join(this.sqls, " AND ");
        } else {
            //无查询条件时返回恒真条件
            return " 1=1 ";
        }

    }
}
