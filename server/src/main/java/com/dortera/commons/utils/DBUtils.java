/*
 * Reads every table and column name of the current MySQL schema from information_schema once,
 * lowercases both, and caches them in the static field as a map from table name to its column
 * list; later calls return that same map without querying.
 */
package com.dortera.commons.utils;

import com.dortera.commons.db.TableColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;

/**
 * @Description: 表、字段分析工具
 **/
public class DBUtils {
    //表-字段
    private static Map<String, List<String>> tableColumns = new HashMap<>();

    /**
     * Synchronized so two first callers cannot fill the shared map twice; if the query returns no
     * columns the map stays empty, so each later call queries again.
     */
    public static synchronized Map<String, List<String>> getTableColumns() {
        if (tableColumns.size() > 0) {
            return tableColumns;
        }
        //MySQL 专用语句
        String sql = "SELECT t.TABLE_NAME tableName,t.COLUMN_NAME AS columnName  FROM information_schema.`COLUMNS` t  WHERE t.TABLE_SCHEMA = (select database())";
        List<TableColumn> columns = SpringUtils.getJdbcTemplate().query(sql, new BeanPropertyRowMapper<>(TableColumn.class));
        if (CollectionUtils.isNotEmpty(columns)) {
            columns.forEach(column -> {
                String tableName = column.getTableName().toLowerCase();
                String columnName = column.getColumnName().toLowerCase();
                if (!tableColumns.containsKey(tableName)) {
                    tableColumns.put(tableName, new ArrayList<>());
                }
                tableColumns.get(tableName).add(columnName);
            });
        }

        return tableColumns;
    }
}
