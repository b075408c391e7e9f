/*
 * Thin wrapper over a StringRedisTemplate for string keys and values; the template must be set
 * through the setter before any other method, since every operation goes through it.
 */
package com.dortera.commons.utils;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Redis 字符串操作工具
 */
public class RedisUtil {

    private StringRedisTemplate redisTemplate;

    public void setRedisTemplate(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 判断key是否存在
     */
    public boolean hasKey(String key) {
        // Boolean.TRUE.equals turns a null Boolean into false rather than failing on unboxing.
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    /**
     * 设置值
     */
    public void set(String key, String value) {
        redisTemplate.opsForValue().set(key, value);
    }

    /**
     * 设置值并指定过期时间
     */
    public void setEx(String key, String value, long timeout, TimeUnit unit) {
        redisTemplate.opsForValue().set(key, value, timeout, unit);
    }

    /**
     * 获取值
     */
    public String get(String key) {
        return redisTemplate.opsForValue().get(key);
    }
}
