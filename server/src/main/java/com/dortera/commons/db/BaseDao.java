/*
 * Generic table access for entities extending BaseEntity: the entity class comes from the
 * subclass's generic parameter and the table name from its @Table annotation, and every method
 * builds SQL against that table and runs it through the JdbcTemplate or NamedParameterJdbcTemplate
 * returned by SpringUtils. save chooses between add and updateById by whether the entity already
 * has an id. The paged query methods take SQL containing the QUERY_WHERE_SQL marker, replace it
 * with the conditions a BaseQuery builds, then apply sorting, paging and
 * WorkflowUtils.handUserTable. The single-field lookups and exist also filter by the tenant id
 * from WorkflowUtils.
 */
package com.dortera.commons.db;

import cn.hutool.core.util.IdUtil;

import com.dortera.commons.annotations.Table;
import com.dortera.commons.enums.DBType;
import com.dortera.commons.utils.EntityUtils;
import com.dortera.commons.utils.GenericsUtils;
import com.dortera.commons.utils.SpringUtils;
import com.dortera.commons.utils.SqlUtils;
import com.dortera.workflow.exception.WorkflowException;
import com.dortera.workflow.utils.WorkflowUtils;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class BaseDao<T extends BaseEntity> {

    private static final Logger log = LoggerFactory.getLogger(BaseDao.class);

    /**
     * 查询语句后面WHERE的SQL标识，动态SQL
     */
    protected final String QUERY_WHERE_SQL = "#QUERY_WHERE_SQL#";
    //泛型类类型
    protected Class<T> entityClazz = GenericsUtils.getGenerics(getClass());
    //表名称
    protected String tableName;

    public BaseDao() {
        if (entityClazz.isAnnotationPresent(Table.class)) {
            tableName = entityClazz.getAnnotation(Table.class).name();
        } else {
            throw new RuntimeException("实体[" + entityClazz.getName() + "]未配置@Table");
        }
    }

    /**
     * Passing null fieldNames means an update writes every field except id and tenantId.
     */
    public long save(T entity) {
        return this.save(entity, null);
    }

    /**
     * 保存。
     * id为空时新增全部非空字段；否则按fieldNames更新，fieldNames为空时更新除id、tenantId外的全部字段
     *
     * @param entity
     * @param fieldNames
     * @return
     */
    public long save(T entity, List<String> fieldNames) {
        // A null id always inserts; any non-null id updates, and that path throws unless exactly
        // one row changes.
        if (entity.getId() == null) {
            this.add(entity);
        } else {
            updateById(entity, fieldNames);
        }
        return entity.getId();
    }

    /**
     * 新增
     * @param entity
     * @return
     */
    public long add(T entity) {
        // The columns start as the entity's non-null fields, so null fields are left to the
        // database defaults.
        List<String> fieldNames = EntityUtils.getNotNullFieldNames(entity);
        // On Oracle and PostgreSQL the id is a snowflake value generated here and put first in the
        // column list; on other database types id is left out and the generated key is read back
        // after the insert.
        if (entity.getId() == null) {
            //oracle 主键 插入
            if (SpringUtils.getDBType().equals(DBType.ORACLE)) {
                fieldNames.add(0, "id");
                entity.setId(IdUtil.getSnowflakeNextId());
            } else if (SpringUtils.getDBType().equals(DBType.POSTGRESQL)) {
                fieldNames.add(0, "id");
                entity.setId(IdUtil.getSnowflakeNextId());
            }
        }

        // One placeholder per column, e.g. three columns give "values(?, ?, ?)".
        List<String> placeholders = new ArrayList<>();
        for (int i = 0; i < fieldNames.size(); i++) {
            placeholders.add("?");
        }
        // Values are read in fieldNames order after setId, so a new id is included and positional
        // parameters line up with the columns.
        Object values[] = EntityUtils.getFieldValues(entity, fieldNames);

        String sql = "insert into " + tableName + "(" + StringUtils.join(fieldNames, ",") + ")" +
                "values(" + StringUtils.join(placeholders, ", ") + ") ";
        log.info("新增实体sql:{}", sql);
        log.info("参数:{}", Arrays.stream(values).collect(Collectors.toList()));
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // RETURN_GENERATED_KEYS lets keyHolder capture the database-assigned id; JDBC parameter
        // indexes are 1-based, hence i + 1.
        SpringUtils.getJdbcTemplate().update(conn -> {
            PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            return ps;
        }, keyHolder);

        // Only database types other than PostgreSQL and Oracle take the id from keyHolder, since
        // those two already received one before the insert.
        if (!SpringUtils.getDBType().equals(DBType.POSTGRESQL)) {
            if (!SpringUtils.getDBType().equals(DBType.ORACLE)) {
                entity.setId(keyHolder.getKey().longValue());
            }
        }
        return entity.getId();
    }


    /**
     * 根据id更新信息
     *
     * @param entity 实体对象
     */
    public void updateById(T entity, List<String> fieldNames) {
        // A null or empty list means all fields except id and tenantId.
        if (CollectionUtils.isEmpty(fieldNames)) {
            fieldNames = EntityUtils.getFieldNames(entityClazz, "id", "tenantId");
        }
        // Joining with "=?," and appending "=?" turns [name, status] into "update t set
        // name=?,status=? where id=?".
        String sql = "update " + tableName + " set " + (StringUtils.join(fieldNames, "=?,")) + "=? where id=?";

        log.info("修改实体sql:{}", sql);

        // id is appended after the SQL is built so its value binds to "where id=?"; a list passed
        // in by the caller gets "id" added to it.
        fieldNames.add("id");
        int row = SpringUtils.getJdbcTemplate().update(sql, EntityUtils.getFieldValues(entity, fieldNames));
        // Zero rows, e.g. an id that does not exist, also ends up here.
        if (row != 1) {
            throw new RuntimeException("没有更新一条数据");
        }
    }


    /**
     * 按条件查询总记录数
     *
     * @return
     */
    public long queryCount(String sql, BaseQuery query) {
        // The SQL must contain the marker; its replacement's placeholders are bound from
        // where.getValues() in the same order.
        Where where = query.getWhere();
        sql = sql.replace(QUERY_WHERE_SQL, where.getSql());
        sql = WorkflowUtils.handUserTable(sql);
        return SpringUtils.getJdbcTemplate().queryForObject(sql, Long.class, where.getValues().toArray());
    }


    /**
     * 分页查询
     *
     * @return
     */
    public <R> List<R> queryList(String sql, BaseQuery query, Class<R> returnType) {
        // The sort clause is appended before SqlUtils.handPage receives the statement, and
        // handUserTable runs last on the paged SQL.
        Where where = query.getWhere();
        sql = sql.replace(QUERY_WHERE_SQL, where.getSql());
        sql += query.getSortSql();
        sql = SqlUtils.handPage(sql, query);
        sql = WorkflowUtils.handUserTable(sql);
        System.out.println(sql);
        return SpringUtils.getJdbcTemplate()
                .query(sql, new BeanPropertyRowMapper<R>(returnType), where.getValues().toArray());
    }


    /**
     * 分页查询总记录数
     *
     * @return
     */
    public long queryCount(BaseQuery query) {
        // Counts rows across the whole table under whatever conditions the query's annotated
        // fields produce.
        String sql = "select count(1) from " + tableName + " where " + QUERY_WHERE_SQL;
        return queryCount(sql, query);
    }


    /**
     * 根据主键查询
     *
     * @param id
     * @return
     */
    public T queryById(long id) {
        // Spring's queryForObject throws when no row or more than one row matches; no tenant
        // filter is applied here.
        String sql = "select * from " + tableName + " where id=?";
        return SpringUtils.getJdbcTemplate().queryForObject(sql, new BeanPropertyRowMapper<T>(entityClazz), id);
    }

    /**
     * 根据字段名称实现单表单字段查询
     *
     * @param fieldName  字段名称
     * @param fieldValue 字段值
     * @return 返回单表单字段查询结果
     */
    public T query(String fieldName, Object fieldValue) {
        // Restricted to the current tenant; queryForObject requires exactly one matching row.
        String tenantId = WorkflowUtils.getTenantId();
        String sql = "select * from " + tableName + " t where t." + fieldName + "=? and t.tenantId=?";
        return SpringUtils.getJdbcTemplate().queryForObject(sql, new BeanPropertyRowMapper<T>(entityClazz), fieldValue, tenantId);
    }
    /**
     * tenantIdFieldType 1 binds the tenant id parsed as a Long, so a non-numeric tenant id throws
     * NumberFormatException; any other value binds it as a string.
     */
    public T query(String fieldName, Object fieldValue, int tenantIdFieldType) {
        String tenantId = WorkflowUtils.getTenantId();
        String sql = "select * from " + tableName + " t where t." + fieldName + "=? and t.tenantId=?";
        return SpringUtils.getJdbcTemplate().queryForObject(sql, new BeanPropertyRowMapper<T>(entityClazz), fieldValue, tenantIdFieldType==1?Long.valueOf(tenantId):tenantId);
    }

    /**
     * Unlike query, no match returns an empty list instead of throwing.
     */
    public List<T> queryList(String fieldName, Object fieldValue) {
        String tenantId = WorkflowUtils.getTenantId();
        String sql = "select * from " + tableName + " t where t." + fieldName + "=? and t.tenantId=?";
        return SpringUtils.getJdbcTemplate().query(sql, new BeanPropertyRowMapper<>(entityClazz), fieldValue, tenantId);
    }

    /**
     * 根据id集合实现批量删除
     *
     * @param ids 待删除数据Id集合
     */
    public void deleteByIds(List<Long> ids) {
        // The named parameter :ids is expanded by Spring into one placeholder per list element;
        // rows are matched by id alone, across tenants.
        String sql = "delete from " + tableName + " where id in (:ids)";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ids", ids);
        SpringUtils.getNamedParameterJdbcTemplate().update(sql, params);
    }

    /**
     * 根据字段信息实现删除
     *
     * @param fieldName  字段名称
     * @param fieldValue 字段值
     */
    public void delete(String fieldName, Object fieldValue) {
        // Every row whose column equals the value is deleted, regardless of tenant.
        String sql = "delete from " + tableName + " where " + fieldName + " = :fieldValue";
        Map<String, Object> params = new HashMap<>();
        params.put("fieldValue", fieldValue);
        SpringUtils.getNamedParameterJdbcTemplate().update(sql, params);
    }

    /**
     * 判断当前字段值是否存在
     *
     * @param id         主键id,如果不为空需要排除当前id
     * @param fieldName  字段名
     * @param fieldValue 字段值
     * @return true 存在 false不存在
     */
    public boolean exist(Long id, String fieldName, String fieldValue) {
        String tenantId = WorkflowUtils.getTenantId();
        String sql = null;
        // The branches differ only in MySQL quoting the column in backticks; the field name
        // doubles as the named parameter.
        switch (SpringUtils.getDBType()) {
            case MySQL:
                sql = "select count(1) from " + tableName + " where `" + fieldName + "`=:" + fieldName + " and tenantId=:tenantId " + ((id != null) ? " and id!=:id " : "");
                break;
            case ORACLE:
                sql = "select count(1) from " + tableName + " where " + fieldName + "=:" + fieldName + " and tenantId=:tenantId " + ((id != null) ? " and id!=:id " : "");
                break;
            case POSTGRESQL:
                sql = "select count(1) from " + tableName + " where " + fieldName + "=:" + fieldName + " and tenantId=:tenantId " + ((id != null) ? " and id!=:id " : "");
                break;
            default:
                throw new WorkflowException("未对指定数据库类型(" + SpringUtils.getDBType() + ")进行处理");
        }

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put(fieldName, fieldValue);
        paramMap.put("tenantId", tenantId);
        // id is bound only when the optional "id!=:id" clause was added, letting an edit exclude
        // its own row.
        if (id != null) {
            paramMap.put("id", id);
        }
        // Any count of one or more means the value is already taken.
        return (SpringUtils.getNamedParameterJdbcTemplate().queryForObject(sql, paramMap, Long.class) >= 1);
    }
}
