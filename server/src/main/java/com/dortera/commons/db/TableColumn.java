/*
 * Row bean whose two fields are filled by name from schema column queries.
 */
package com.dortera.commons.db;

import lombok.Data;

/**
 * 表的字段（information_schema.COLUMNS 中的一行）
 */
@Data
public class TableColumn {

    private String tableName;

    private String columnName;
}
