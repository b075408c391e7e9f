/*
 * Returns SQL fragments for the database type that SpringUtils.getDBType reports, so callers can
 * build one query text that runs on MySQL or Oracle. Each method reads the configured type again
 * on every call and throws WorkflowException for a type it does not handle. Arguments are spliced
 * into the SQL text as given, so callers must supply quoted literals and column expressions
 * themselves.
 */
package com.dortera.commons.utils;

import com.dortera.commons.db.BaseQuery;
import com.dortera.workflow.exception.WorkflowException;

import org.apache.commons.lang3.StringUtils;

public class SqlUtils {


    /**
     * 字符串拼接
     */
    public static String CONCAT(String ...items) {
        switch (SpringUtils.getDBType()) {
            case MySQL:
                return "CONCAT(" + StringUtils.join(items, ",") + ")";
            case ORACLE:
                // Oracle CONCAT takes two arguments, so the items are nested from the left. For
                // ("a","b","c") the prefix is "CONCAT(CONCAT(", the first pass appends "a,b)" and
                // the second appends ",c)", giving CONCAT(CONCAT(a,b),c).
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
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
    }

    /**
     * 组拼接
     */
    public static String GROUP_CONCAT(String field) {
        // The default separator is the SQL string literal ',' including its quotes, because the
        // separator is inserted verbatim.
        return GROUP_CONCAT(field, "','");
    }

    /**
     * @param field 字段
     * @param separator 分割
     */
    public static String GROUP_CONCAT(String field, String separator) {
        switch (SpringUtils.getDBType()) {
            case MySQL:
                return "GROUP_CONCAT(" + field + " SEPARATOR " + separator + ")";
            case ORACLE:
                // Oracle uses LISTAGG over to_char of the field and sorts the joined values by the
                // field. The MySQL branch gives no ORDER BY, so its order is unspecified.
                return "LISTAGG(to_char(" + field + "), " + separator + ") WITHIN GROUP(ORDER BY " + field + ")";
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
    }

    /**
     * 字段值两边加上逗号
     * @param field 字段
     */
    public static String CONCAT_COMMA(String field) {
        // Wraps the value in commas through the dialect-aware CONCAT, so a value 5 yields the
        // string ,5,.
        return CONCAT("','", field, "','");
    }

    /**
     * MySQL appends the query's limit clause. For Oracle, the rows of the sorted query are numbered
     * as rn, and the wrapped query is filtered on rn.
     */
    public static String handPage(String sql, BaseQuery query) {
        switch (SpringUtils.getDBType()) {
            case MySQL:
                sql +=  query.getLimitSql();
                break;
            case ORACLE:
                // Oracle assigns rownum before an outer filter applies. The sorted query is
                // therefore wrapped first to number its rows as rn, and the second wrapper applies
                // the condition text from getLimitSqlOracle to rn.
                sql = "select rownum rn, xxxx.* from (" + sql + ") xxxx";
                sql = "select * from (" + sql + ") xxxxx where  xxxxx.rn " + query.getLimitSqlOracle();
                break;
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
        return sql;
    }

    public static String limit1(String sql) {
        switch (SpringUtils.getDBType()) {
            case MySQL:
                sql += " limit 1";
                break;
            case ORACLE:
                // Filtering rownum=1 on the wrapped query keeps the first row in the inner query's
                // order.
                sql =  "select * from ("+sql+") xxxxx where rownum=1";
                break;
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
        return sql;
    }

    /**
     * 获取当前日期
     */
    public static String getCurrentDate() {
        switch (SpringUtils.getDBType()) {
            case MySQL:
                return "CURRENT_DATE()";
            case ORACLE:
                return "current_date";
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
    }

    /**
     * 查询字段别名
     */
    public static String getFieldAlias(String key) {
        switch (SpringUtils.getDBType()) {
            case MySQL:
                // MySQL quotes aliases with backticks. Oracle uses double quotes, which makes
                // Oracle keep the alias's exact case.
                return "`" + key + "`";
            case ORACLE:
                return "\"" + key + "\"";
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }
    }
}
