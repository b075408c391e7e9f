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
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * @description 基础DAO，包含基础的增删改查
 */
public class BaseDao<T extends BaseEntity> {
    private static final Logger log = LoggerFactory.getLogger(BaseDao.class);
    /**
     * 查询SQL中的标示标志
     */
    protected final String QUERY_WHERE_SQL = "#QUERY_WHERE_SQL#";
    /**
     * 实体类型
     */
    protected Class<T> entityClazz = (Class<T>) GenericsUtils.getGenerics(getClass());
    /**
     * 实体对应的表名称
     */
    protected String tableName;

    /**
     * 初始化
     */
    public BaseDao() {
        //获取对应的表名
        if (entityClazz.isAnnotationPresent(Table.class)) {
            // The table name is read once here, and every SQL statement this DAO builds uses it.
            tableName = entityClazz.getAnnotation(Table.class).name();
        } else {
            // Construction fails when the entity has no @Table, so a DAO never exists without a
            // table name.
            throw new RuntimeException("实体[" + entityClazz.getName() + "]未配置@Table");
        }
    }

    /**
     * 保存，如果Id有值，则更新；如果Id为空则插入
     * @param entity 实体
     * @return 实体的Id信息
     */
    public long save(T entity) {
        return save(entity, null);
    }

    /**
     * 保存，如果Id有值，则更新；如果Id为空则插入
     * @param entity     实体
     * @param fieldNames 要设置的字段，为空则为全部
     * @return 实体的Id信息
     */
    public long save(T entity, List<String> fieldNames) {
        // A null id means insert and any non-null id means update, so an entity with id 0 is
        // updated, not inserted.
        if (entity.getId() == null) {
            this.add(entity);
        } else {
            this.updateById(entity, fieldNames);
        }
        return entity.getId();
    }

    /**
     * 插入记录，插入非空字段。ORACLE使用雪花ID，其他数据库使用数据库生成的主键
     *
     * @param entity 实体
     * @return 实体的Id信息
     */
    public long add(T entity) {
        List<String> fieldNames = EntityUtils.getNotNullFieldNames(entity);
        if (SpringUtils.getDBType().equals(DBType.ORACLE)) {
            // For Oracle the id is set before getFieldValues reads the values, so the id column and its
            // value are both first and stay aligned.
            fieldNames.add(0, "id");
            entity.setId(IdUtil.getSnowflakeNextId());
        }
        // There is one placeholder per column; three non-null fields give "?, ?, ?".
        List<String> placeholders = new ArrayList<>();
        for (int i = 0; i < fieldNames.size(); i++) {
            placeholders.add("?");
        }
        Object[] values = EntityUtils.getFieldValues(entity, fieldNames);

        String sql = "insert into " + this.tableName + "(" + StringUtils.join(fieldNames, ",") + ")"
                + "values(" + StringUtils.join(placeholders, ", ") + ") ";
        log.info("新增实体sql:{}", sql);
        log.info("参数:{}", Arrays.stream(values).collect(Collectors.toList()));
        KeyHolder keyHolder = new GeneratedKeyHolder();
        SpringUtils.getJdbcTemplate().update(conn -> {
            // RETURN_GENERATED_KEYS is needed so the key holder can be read below. JDBC
            // parameters are 1-based.
            PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            return ps;
        }, keyHolder);
        //非ORACLE时使用数据库生成的主键
        if (!SpringUtils.getDBType().equals(DBType.ORACLE)) {
            // This relies on the database returning exactly one generated key for the insert.
            entity.setId(keyHolder.getKey().longValue());
        }
        return entity.getId();
    }

    /**
     * 根据ID更新
     *
     * @param entity     实体
     * @param fieldNames 要更新的字段，为空则为除id、tenantId外的全部字段
     */
    public void updateById(T entity, List<String> fieldNames) {
        //注意防止修改ID字段
        if (CollectionUtils.isEmpty(fieldNames)) {
            // By default id and tenantId are left out, so an update never overwrites them.
            fieldNames = EntityUtils.getFieldNames(this.entityClazz, "id", "tenantId");
        }
        // For example, [name, code] gives "update t set name=?,code=? where id=?".
        String sql = "update " + this.tableName + " set " + StringUtils.join(fieldNames, "=?,")
                + "=? where id=?";
        log.info("修改实体sql:{}", sql);
        // id is appended after the SQL is built so that it binds to the trailing "where id=?". A
        // list passed in must be mutable, and it gains this entry.
        fieldNames.add("id");
        int row = SpringUtils.getJdbcTemplate()
                .update(sql, EntityUtils.getFieldValues(entity, fieldNames));
        // Both zero rows (no such id) and more than one row fail.
        if (row != 1) {
            throw new RuntimeException("没有更新一条数据");
        }
    }

    /**
     * 查询数量，指定SQL
     *
     * @param sql   SQL语句，其中查询条件替换为{@link #QUERY_WHERE_SQL}
     * @param query 查询对象
     * @return 数量
     */
    public long queryCount(String sql, BaseQuery query) {
        Where where = query.getWhere();
        // Every marker is replaced, and the values bind in the order the conditions were
        // collected.
        sql = sql.replace(this.QUERY_WHERE_SQL, where.getSql());
        //替换user表
        sql = WorkflowUtils.handUserTable(sql);
        return SpringUtils.getJdbcTemplate()
                .queryForObject(sql, Long.class, where.getValues().toArray());
    }

    /**
     * @param <R> 结果类型，可以为实体类必须有无参构造函数
     * @param sql       SQL语句，其中查询条件替换为{@link #QUERY_WHERE_SQL}
     * @param query     查询对象
     * @param rType     返回数据类型，可以为实体类必须有无参构造函数，驼峰属性自动映射
     *                  如：private long userId 可以自动映射user_id 或者 userid
     * @return 结果列表
     */
    public <R> List<R> queryList(String sql, BaseQuery query, Class<R> rType) {
        // The order matters: conditions first, then the sort before paging so ORDER BY comes
        // before the page clause, then the user table on the final text.
        Where where = query.getWhere();
        //替换查询条件
        sql = sql.replace(this.QUERY_WHERE_SQL, where.getSql());
        //尾部拼接排序
        sql = sql + query.getSortSql();
        //拼接分页等语句
        sql = SqlUtils.handPage(sql, query);
        //替换user表
        sql = WorkflowUtils.handUserTable(sql);
        System.out.println(sql);
        return SpringUtils.getJdbcTemplate().query(sql, new BeanPropertyRowMapper(rType), where.getValues().toArray());
    }

    /**
     * 查询数量
     *
     * @param query 查询对象
     * @return 数量
     */
    public long queryCount(BaseQuery query) {
        // With no conditions this reads "where 1=1" and counts all rows.
        String sql = "select count(1) from " + this.tableName + " where " + this.QUERY_WHERE_SQL;
        return queryCount(sql, query);
    }

    /**
     * 根据ID查询
     *
     * @param id ID
     * @return 实体
     */
    public T queryById(long id) {
        String sql = "select * from " + this.tableName + " where id=?";
        // Spring's queryForObject throws when no row or more than one row matches.
        return (T) SpringUtils.getJdbcTemplate().queryForObject(sql, new BeanPropertyRowMapper(this.entityClazz), id);
    }

    /**
     * 根据字段查询，同一租户下唯一
     *
     * @param fieldName  字段名
     * @param fieldValue 字段值
     * @return 实体
     */
    public T query(String fieldName, Object fieldValue) {
        String tenantId = WorkflowUtils.getTenantId();
        // The lookup is limited to the current tenant, and exactly one row must match.
        String sql = "select * from " + this.tableName + " t where t." + fieldName
                + "=? and t.tenantId=?";
        return (T) SpringUtils.getJdbcTemplate().queryForObject(sql, new BeanPropertyRowMapper(this.entityClazz),
                fieldValue, tenantId);
    }

    /**
     * 根据Ids批量删除
     *
     * @param ids ID
     */
    public void deleteByIds(List<Long> ids) {
        // The named parameter expands the list into one placeholder per id.
        String sql = "delete from " + this.tableName + " where id in (:ids)";
        Map<String, Object> params = new HashMap<>();
        params.put("ids", ids);
        SpringUtils.getNamedParameterJdbcTemplate().update(sql, params);
    }

    /**
     * 判断实体或字段是否存在。同一租户下唯一，新增、修改操作前的校验
     *
     * @param id 实体ID，新增时为空，修改时传入ID
     * @param fieldName  字段名
     * @param fieldValue 字段值
     * @return true存在，false不存在。
     */
    public boolean exist(Long id, String fieldName, String fieldValue) {
        String tenantId = WorkflowUtils.getTenantId();
        //同一租户下的编码、名称等字段唯一
        String sql = null;
        switch (SpringUtils.getDBType()) {
            case MySQL:
                // The parameter name is the same as the field name, which matches the key put in
                // paramMap below.
                sql = "select count(1) from " + this.tableName + " where `" + fieldName + "`=:" + fieldName
                        + " and tenantId=:tenantId " + (id != null ? " and id!=:id " : "");
                break;
            case ORACLE:
                sql = "select count(1) from " + this.tableName + " where " + fieldName + "=:" + fieldName
                        + " and tenantId=:tenantId " + (id != null ? " and id!=:id " : "");
                break;
            default:
                throw new WorkflowException("未对指定数据库类型("+SpringUtils.getDBType()+")进行处理");
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put(fieldName, fieldValue);
        paramMap.put("tenantId", tenantId);
        // id is bound only when the id!= clause was added, so the record being edited does not
        // count against itself.
        if (id != null) {
            paramMap.put("id", id);
        }
        return SpringUtils.getNamedParameterJdbcTemplate().queryForObject(sql, paramMap, Long.class) >= 1;
    }

}
