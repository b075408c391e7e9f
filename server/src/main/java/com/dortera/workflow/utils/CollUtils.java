/*
 * Copies a collection into a new HashSet, returning an empty set for null; duplicates collapse.
 */
package com.dortera.workflow.utils;

import java.util.Collection;
import java.util.HashSet;

/**
 * 集合工具
 */
public class CollUtils {

    /**
     * 转为 HashSet（接口参数使用 HashSet 类型）
     */
    public static <T> HashSet<T> toHashSet(Collection<T> collection) {
        return collection == null ? new HashSet<>() : new HashSet<>(collection);
    }
}
