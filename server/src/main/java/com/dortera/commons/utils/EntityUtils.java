/*
 * Builds column-name lists and matching parameter arrays from entity objects for SQL statements.
 * getFieldNames reads a class, and getNotNullFieldNames an instance, keeping only fields whose
 * getter returns non-null. Both drop fields marked SqlIgnore or named in excludeFieldNames, and
 * both wrap names in backticks when SpringUtils.getDBType() is MySQL. getFieldValues takes such a
 * list and returns values in the same order, so either list can be passed to it directly. Every
 * method reads the database type through SpringUtils, so the Spring context must already be set.
 */
package com.dortera.commons.utils;

import com.dortera.commons.annotations.SqlIgnore;
import com.dortera.commons.db.BaseEntity;
import com.dortera.commons.enums.DBType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityUtils {
    private static final Logger log = LoggerFactory.getLogger(EntityUtils.class);
    /**
     *   获取实体字段名称
     */
    public static <T> List<String> getFieldNames(Class<T> entityClazz, String... excludeFieldNames) {
        // FieldUtils.getAllFieldsList includes inherited fields as well as those declared on the
        // class itself.
        return FieldUtils.getAllFieldsList(entityClazz)
                .stream()
                .filter(field -> {
                    if (field.getAnnotation(SqlIgnore.class) != null) {
                        return false;
                    }
                    // Exclusions match exact, unquoted field names. With no excludeFieldNames
                    // given, only the SqlIgnore check applies.
                    for (String excludeFieldName : excludeFieldNames) {
                        if (field.getName().equals(excludeFieldName)) {
                            return false;
                        }
                    }
                    return true;
                })
                .map(field -> {
                    // The database type is looked up again for every field. A field name on MySQL
                    // becomes `name`, while other dialects get the bare name.
                    if (SpringUtils.getDBType().equals(DBType.MySQL)) {
                        return "`" + field.getName() + "`";
                    }
                    return field.getName();
                })
                .collect(Collectors.toList());
    }

    /**
     *   获取实体中的非空值字段
     */
    public static List<String> getNotNullFieldNames(BaseEntity entity, String... excludeFieldNames) {
        List<String> fieldNames = new ArrayList<>();
        FieldUtils.getAllFieldsList(entity.getClass())
            .stream()
            .filter(field -> {
                if (field.getAnnotation(SqlIgnore.class) != null) {
                    return false;
                }
                for (String excludeFieldName : excludeFieldNames) {
                    if (field.getName().equals(excludeFieldName)) {
                        return false;
                    }
                }
                return true;
            })
            .forEach(field -> {
                try {
                    String fieldName = field.getName();
                    // PropertyUtils reads the value through the bean getter, not the field itself,
                    // so a field with no readable getter throws here.
                    Object value = PropertyUtils.getProperty(entity, fieldName);
                    if (value != null) {
                        if (SpringUtils.getDBType().equals(DBType.MySQL)) {
                            fieldName = "`" + fieldName + "`";
                        }
                        fieldNames.add(fieldName);
                    }
                } catch (Exception e) {
                    // A field whose value cannot be read is only logged and left out. The result
                    // can therefore be shorter than the filtered field list, unlike
                    // getFieldValues, which keeps a null slot.
                    log.error("获取实体对象的字段值：{}", e);
                }
            });
        return fieldNames;
    }

    /**
     * Returns values in the order of fieldNames. Each name may carry MySQL backticks.
     */
    public static Object[] getFieldValues (BaseEntity entity, List<String> fieldNames) {
        List<Object> results = new ArrayList<>();
        for (String fieldName : fieldNames) {
            try {
                // Strips backticks so names from the methods above resolve as bean properties.
                fieldName = fieldName.replace("`", "");
                Object value = PropertyUtils.getProperty(entity, fieldName);
                if (value != null) {
                    // Enums are passed as toString() and lists as a comma-joined string, e.g. [a,
                    // b] becomes "a,b".
                    if (value instanceof Enum) {
                        results.add(value.toString());
                    } else if (value instanceof java.util.Date) {
                        // 以 Timestamp 传给驱动，否则 java.util.Date 只保留日期部分
                        results.add(new java.sql.Timestamp(((java.util.Date) value).getTime()));
                    } else if (value instanceof List) {
                        results.add(StringUtils.join((List)value, ","));
                    } else {
                        results.add(value);
                    }
                } else {
                    // A null value still takes its slot.
                    results.add(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error("获取实体对象的字段值：{}", e);
                // An unreadable field still takes its slot, so later values stay aligned with fieldNames.
                results.add(null);
            }
        }
        // Each pass of the loop adds exactly one element, so the array length always equals
        // fieldNames.size(). Three names give three values, even when some are null.
        return results.toArray();
    }

}
