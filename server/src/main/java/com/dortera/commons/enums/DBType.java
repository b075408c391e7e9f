package com.dortera.commons.enums;

/**
 * 数据库类型
 *
 *
 */
public enum DBType {
    /**
     * MySQL 数据库
     */
    MySQL,

    /**
     * Oracle 数据库
     */
    ORACLE,
    /**
     * PostgreSQL 数据库
     */
    POSTGRESQL

}
