/*
 * Finds the first type argument of a parameterized superclass, searching upward from the given
 * class.
 */
package com.dortera.commons.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 泛型工具
 */
public class GenericsUtils {

    /**
     * 取得类（或其父类链上）声明的第一个泛型参数的类型，例如 XxxDao extends BaseDao&lt;Xxx&gt; 得到 Xxx
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getGenerics(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                // A type variable or an argument like List<X> is not a Class, so that level is
                // skipped and the search continues upward.
                if (arg instanceof Class) {
                    return (Class<T>) arg;
                }
            }
        }
        throw new IllegalArgumentException("类[" + clazz.getName() + "]未声明泛型参数");
    }
}
