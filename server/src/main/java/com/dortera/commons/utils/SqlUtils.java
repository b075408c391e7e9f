/*
 * Builds SQL fragments that differ between MySQL, Oracle and PostgreSQL, choosing the dialect on
 * every call from SpringUtils.getDBType() and throwing WorkflowException for any other type.
 * Callers splice the returned strings into their own SQL, and arguments are inserted exactly as
 * given, without quoting. The one-argument GROUP_CONCAT and CONCAT_COMMA build on the general
 * methods.
 */
package com.dortera.commons.utils;

import com.dortera.commons.db.BaseQuery;
import com.dortera.workflow.exception.WorkflowException;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 数据库类型公共SQL语句
 *
 */
public class SqlUtils {

    /**
     * 连接字段
     */
    public static String CONCAT(String... items) {
        switch (SpringUtils.getDBType()) {
            case MySQL:
                return "CONCAT(" + StringUtils.join(items, ",") + ")";
            case ORACLE:
                // Oracle's CONCAT takes only two arguments, so calls are nested: for a, b, c the
                // prefix is "CONCAT(CONCAT(", the first pass adds "a,b)" and the second ",c)",
                // giving CONCAT(CONCAT(a,b),c).
                int length = items.length;
                String sql = StringUtils.repeat("CONCAT(", length - 1);
                for (int i = 1; i < length; i++) {
                    if (i == 1) {
                        sql += items[0] + "," + items[1] + ")";
                    } else {
                        sql += ("," + items[i] + ")");
                    }
                }
                return sql;
            case POSTGRESQL:
                // Built with the same nesting as the Oracle branch.
                length = items.length;
                sql = StringUtils.repeat("CONCAT(", length - 1);
                for (int i = 1; i < length; i++) {
                    if (i == 1) {
                        sql += items[0] + "," + items[1] + ")";
                    } else {
                        sql += ("," + items[i] + ")");
                    }
                }
                return sql;
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
    }

    /**
     * 达到多行转单列效果 根据某一字段分组，使另一个字段以逗号连接，返回一个字符串。
     */
    public static String GROUP_CONCAT(String field) {
        // The default separator is a quoted SQL string literal holding a comma, not a bare comma.
        return GROUP_CONCAT(field, "','");
    }

    public static String GROUP_CONCAT(String field, String separator) {
        switch (SpringUtils.getDBType()) {
            case MySQL:
                return "GROUP_CONCAT(" + field + " SEPARATOR " + separator + ")";
            case ORACLE:
                // Oracle orders the joined values by the field itself; PostgreSQL's STRING_AGG
                // drops duplicates with DISTINCT and casts to text, while MySQL keeps duplicates.
                return "LISTAGG(to_char(" + field + "), " + separator + ") WITHIN GROUP(ORDER BY " + field + ")";
            case POSTGRESQL:
                return "STRING_AGG(DISTINCT CAST(" + field + " AS VARCHAR), " + separator + ")";
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
    }

    /**
     * 逗号分割(无空格)
     */
    public static String CONCAT_COMMA(String field) {
        // Wraps the field in literal commas, so a value "a,b" becomes ",a,b,".
        return CONCAT("','", field, "','");
    }

    /**
     * 处理sql分页问题
     */
    public static String handPage(String sql, BaseQuery query) {
        // Oracle numbers the rows of the sorted query as rn, then filters on rn, so each page is a
        // slice of the query's own order. PostgreSQL pages with limit/offset after that order by.
        switch (SpringUtils.getDBType()) {
            case MySQL:
                sql += query.getLimitSql();
                break;
            case ORACLE:
                sql = "select rownum rn, xxxx.* from (" + sql + ") xxxx";
                // The row number is assigned in the inner wrap and filtered in the outer one,
                // because rn cannot be referenced in the same select that assigns it.
                sql = "select * from (" + sql + ") xxxxx where  xxxxx.rn " + query.getLimitSqlOracle();
                break;
            case POSTGRESQL:
                // Pages count from 1: current 3 with page size 10 gives " limit 10 offset 20";
                // when paging is off nothing is appended.
                sql += query.isPaging() ? " limit " + query.getPageSize() + " offset " + (query.getCurrent() - 1) * query.getPageSize() : "";
                break;
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
        return sql;
    }

    /**
     * 只查询1条信息，通常用于如查询where后得到的字段不能保证是否唯一
     */
    public static String limit1(String sql) {
        switch (SpringUtils.getDBType()) {
            case MySQL:
                sql += " limit 1";
                break;
            case ORACLE:
                // The query is wrapped before rownum=1 is applied, so the single row is taken
                // after the query's own order by.
                sql = "select * from (" + sql + ") xxxxx where rownum=1";
                break;
            case POSTGRESQL:
                sql = "select * from (" + sql + ") xxxxx LIMIT 1";
                break;
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
        return sql;
    }

    /**
     * 获取当前时间
     */
    public static String getCurrentDate() {
        switch (SpringUtils.getDBType()) {
            case MySQL:
                return "CURRENT_DATE()";
            case ORACLE:
                return "current_date";
            case POSTGRESQL:
                return "current_date";
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
    }

    /**
     * 带特殊字符的字段起别名(mysql:"`",oracle/postgresql:"\"")
     */
    public static String getFieldAlias(String key) {
        switch (SpringUtils.getDBType()) {
            case MySQL:
                return "`" + key + "`";
            case ORACLE:
                return "\"" + key + "\"";
            case POSTGRESQL:
                return "\"" + key + "\"";
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
    }
}
