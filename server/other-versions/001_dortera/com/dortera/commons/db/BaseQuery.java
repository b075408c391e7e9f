/*
 * Holds the paging, sorting and filter input of a list query and turns it into SQL fragments and
 * bound values. getWhere reflects over SearchField-annotated fields of the runtime class, reads
 * each through its getter and pairs non-blank values with the annotation's condition text in a
 * Where; getSortSql, getLimitSql and getLimitSqlOracle give the ordering and page parts. Setters
 * replace a page below 1 with 1 and a page size below 1 with 20.
 */
package com.dortera.commons.db;

import com.dortera.commons.annotations.SearchField;

import java.lang.reflect.Field;
import java.util.List;

import lombok.Data;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 查询父类，用于查询实体的查询基础类，提供分页、排序以及查询条件对象
 */
@Data
public class BaseQuery {
    private static final Logger log = LoggerFactory.getLogger(BaseQuery.class);
    /**
     * 页
     */
    private int current = 1;
    /**
     * 每页数量
     */
    private int pageSize = 20;
    /**
     * 排序
     */
    private String sort;
    /**
     * 是否分页
     */
    private boolean isPaging = true;

    /**
     * 获取排序SQL
     * @return sql
     */
    public String getSortSql() {
        if (StringUtils.isBlank(sort)) {
            return "";
        }
        //只允许列名、逗号、空格及排序方向，防止SQL注入
        if (!sort.matches("[\\w.`\\s,]+")) {
            // Any other character, such as a semicolon or quote, drops the whole ordering instead
            // of failing the query.
            log.warn("非法的排序参数:{}", sort);
            return "";
        }
        return " ORDER BY " + sort;
    }

    /**
     * 设置页，从 1 开始。注意是1
     * @param current 页
     */
    public void setCurrent(int current) {
        this.current = current;
        if (current < 1) {
            this.current = 1;
        }
    }

    /**
     * 设置页大小，默认20
     * @param pageSize 每页数量
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        if (pageSize < 1) {
            this.pageSize = 20;
        }
    }

    /**
     * 【慎用】设置每页数量
     * 实际编程中，建议使用setPageSize。
     *
     * @param pageSize 每页大小
     */
    public void setSize(int pageSize) {
        this.pageSize = pageSize;
        if (pageSize < 1) {
            this.pageSize = 20;
        }
    }

    /**
     * 获取分页参数SQL，目前为mysql语句
     *
     * @return sql
     */
    public String getLimitSql() {
        if (isPaging()) {
            // Offset is (page - 1) times size, so page 3 with size 20 gives " limit 40 , 20",
            // skipping 40 rows.
            return " limit " + ((this.current - 1) * this.pageSize) + " , " + this.pageSize;
        }
        return "";
    }

    /**
     * 获取ORACLE分页的行号范围
     *
     * @return sql
     */
    public String getLimitSqlOracle(){
        // Row numbers are 1-based and inclusive, so page 3 with size 20 gives " between 41 and
        // 60"; this range is built whatever isPaging holds.
        int start = (this.current - 1) * this.pageSize + 1;
        return  " between " + start + " and " + (start + pageSize - 1);
    }

    /**
     * 获取查询条件对象，通过{@link
     * SearchField}注解获取查询条件，{@link
     * SearchField#value()}中的参数用？代替
     *
     * @return 查询条件对象
     */
    public Where getWhere() {
        Where where = new Where();
        List<Field> fieldList = FieldUtils.getFieldsListWithAnnotation(this.getClass(), SearchField.class);
        for (Field field : fieldList) {
            SearchField searchField = field.getAnnotation(SearchField.class);
            Object value = null;
            try {
                // If the getter cannot be read, the error is only logged and value stays null, so
                // that condition is left out.
                value = PropertyUtils.getProperty(this, field.getName());
            } catch (Exception e) {
                log.error("组装分页查询SQL时报错:{}", e);
            }
            //忽略空值和空字符串
            if (value != null && StringUtils.isNotBlank(value.toString())) {
                //处理like情况
                if (searchField.value().toLowerCase().contains(" like ")) {
                    // For a LIKE condition the value is trimmed and wrapped, so " ab " binds as
                    // "%ab%".
                    value = "%" + value.toString().trim() + "%";
                }
                where.getValues().add(value);
                where.getSqls().add(searchField.value());
            }
        }
        return where;
    }
}
