/*
 * Base class for paged-query criteria: subclasses declare fields annotated with @SearchField, and
 * getWhere turns each non-blank one into a SQL condition plus a bound value, which BaseDao
 * substitutes for its QUERY_WHERE_SQL marker. The remaining methods produce ORDER BY and paging
 * fragments, and the setters clamp page number and size. Lombok @Data generates the other
 * accessors.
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
 * Description:<br>
 *
 * 分页查询条件基类<br>
 *
 */
@Data
public class BaseQuery{
	
	private static final Logger log = LoggerFactory.getLogger(BaseQuery.class);

	/**
	 * 当前页数
	 */
	private int current = 1;
	
	/**
	 * 每页显示记录数
	 */
	private int pageSize = 20;
	
	/**
	 * 排序字段
	 * 例如： take_orders.orderTime
	 */
	private String sort;
	
	/**
	 * 是否分页 true 分页   false 不分页
	 */
	private boolean isPaging = true;
	
	public String getSortSql() {
		if (StringUtils.isBlank(sort)) {
			return "";
		}
		//只允许列名、逗号、空格及排序方向，防止SQL注入
		if (!sort.matches("\\s*[\\w.`]+(\\s+(?i:asc|desc))?(\\s*,\\s*[\\w.`]+(\\s+(?i:asc|desc))?)*\\s*")) {
			// Only comma-separated column names (word characters, dots, backticks), each
			// optionally followed by asc or desc in any case, pass; "t.orderTime desc, id" is
			// accepted, while anything else is logged and sorting is dropped.
			log.warn("非法的排序参数:{}", sort);
			return "";
		}
		return " ORDER BY " + sort;
	}
	
	/**
	 * 设置当前页数，小于1时取1
	 */
	public void setCurrent(int current) {
		// Page numbers below 1 become 1.
		this.current = current;
		if (current < 1) 
			this.current = 1;
	}
	
	/**
	 * Sizes below 1 fall back to the default 20.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
		if (pageSize < 1) 
			this.pageSize = 20;
	}
	/**
	 * Same clamping as setPageSize, under a second property name.
	 */
	public void setSize(int pageSize) {
		this.pageSize = pageSize;
		if (pageSize < 1) 
			this.pageSize = 20;
	}
	
	/**
	 * 分页查询使用的LIMIT SQL语句
	 * @return
	 */
	public String getLimitSql() {//mysql
		// Offset is (current-1)*pageSize: page 3 of 20 gives " limit 40 , 20"; unpaged queries get
		// an empty string.
		if (isPaging())
			return " limit " + (current - 1) * pageSize + " , " + pageSize;
		return "";
	}
	public String getLimitSqlOracle() {
		// Inclusive 1-based row range that ignores isPaging: page 3 of 20 gives " between 41 and
		// 60".
		int start = (current - 1) * pageSize + 1;
		return " between " + start + " and " + (start + pageSize - 1);//oracle
	}

	
	/**
	 * 组装查询SQL
	 * @return
	 */
	public Where getWhere() {
		Where where = new Where();
		// FieldUtils includes fields inherited from superclasses.
		List<Field> fieldList = FieldUtils.getFieldsListWithAnnotation(this.getClass(), SearchField.class);
		for (Field field : fieldList) {
			SearchField searchField = field.getAnnotation(SearchField.class);
			Object value = null;
			try {
				// Read through the getter, so each annotated field needs a public accessor; a
				// failure is logged, the value stays null and the field is skipped.
				value = PropertyUtils.getProperty(this, field.getName());
			} catch (Exception e) {
				log.error("组装分页查询SQL时报错:{}", e);
			}
			if (value == null || StringUtils.isBlank(value.toString())) {
				continue;
			}
			
			// Any " like " condition gets the trimmed value wrapped in %, e.g. "abc" becomes
			// "%abc%".
			if (searchField.value().toLowerCase().contains(" like ")) {
				value = "%" + value.toString().trim() + "%";
			}
			// Type 2 binds the value as a string and type 1 parses it as a Long, throwing
			// NumberFormatException on non-numeric input.
			if (searchField.type() ==2) {
                where.getValues().add(value.toString());
            }

            if (searchField.type() ==1) {
                where.getValues().add(Long.valueOf(value.toString()));
            }

			where.getSqls().add(searchField.value());
		}
		return where;
	}
}
