/*
 * Keeps a process-wide map from each table in the current MySQL schema to its column names, with
 * all names lower-cased. The map is filled on the first call by querying information_schema
 * through the Spring JdbcTemplate, and the same filled map is reused on later calls.
 */
package com.dortera.commons.utils;

import com.dortera.commons.db.TableColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;

public class DBUtils {

    /**
     * Callers get this same map rather than a copy, so any change a caller makes to the map or its
     * lists is seen by every later caller.
     */
    private static Map<String, List<String>> tableColumns = new HashMap<>();

    public static synchronized Map<String, List<String>> getTableColumns() {
        // A non-empty cache is returned as it is, so schema changes made after the first load are
        // not seen. An empty cache reruns the query.
        if (tableColumns.size() > 0) {
            return tableColumns;
        }
        String sql = "SELECT t.TABLE_NAME tableName,t.COLUMN_NAME AS columnName  FROM information_schema.`COLUMNS` t  WHERE t.TABLE_SCHEMA = (select database())";
        List<TableColumn> columns = SpringUtils.getJdbcTemplate().query(sql, new BeanPropertyRowMapper<>(TableColumn.class));
        if (CollectionUtils.isNotEmpty(columns)) {
            columns.forEach(column -> {
                // Keys and values are lower-cased, so lookups must use lower-case table names.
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
