/*
 * Checks the Redis setup. The application's redisTemplate stores keys with redis.prefix prepended,
 * while its own calls use the bare key. With the redlock config enabled, RedissonConfig creates
 * three Redisson clients. That second part runs in a separate small context built by
 * ApplicationContextRunner, while stringRedisTemplate comes from the test application, so both
 * must reach the same Redis.
 */
package com.dortera;

import com.dortera.workflow.config.RedissonConfig;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.redisson.spring.starter.RedissonAutoConfigurationV2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * RedissonConfig：redlock 客户端按配置启动，redisTemplate 的 key 带 redis.prefix
 */
class RedisTest extends ServerTestSupport {

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;
    @Value("${redis.prefix}")
    private String prefix;

    @Test
    void redlockClientsStartAndKeysCarryThePrefix() {
        String key = uniqueKey();
        redisTemplate.opsForValue().set(key, "v");
        // stringRedisTemplate finds the stored key only with the prefix, while redisTemplate's
        // keys pattern returns it without the prefix.
        assertThat(stringRedisTemplate.hasKey(prefix + key)).isTrue();
        assertThat(redisTemplate.keys(key + "*")).containsExactly(key);
        redisTemplate.delete(key);

        // All three redlock nodes point at the same local Redis, so the clients share one store
        // with the application.
        String node = "redis://127.0.0.1:6379";
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(RedissonAutoConfigurationV2.class, RedisAutoConfiguration.class))
                .withUserConfiguration(RedissonConfig.class)
                .withPropertyValues("redis.redlock-instance-config.enabled=true", "redis.redlock-instance-config.node0.host=" + node,
                        "redis.redlock-instance-config.node1.host=" + node, "redis.redlock-instance-config.node2.host=" + node)
                .run(ctx -> {
                    // One client bean is created per configured node, named with suffixes 0 to 2.
                    assertThat(ctx.getBeansOfType(RedissonClient.class)).containsOnlyKeys("redis_single_client0", "redis_single_client1", "redis_single_client2");
                    // The Redisson client writes the bare key, so stringRedisTemplate finds it
                    // without the prefix. The runner context's redisTemplate then deletes it under
                    // the bare key, and the false check confirms that deletion.
                    ctx.getBean("redis_single_client2", RedissonClient.class).getBucket(key).set("v");
                    assertThat(stringRedisTemplate.hasKey(key)).isTrue();
                    ctx.getBean("redisTemplate", RedisTemplate.class).delete(key);
                    assertThat(stringRedisTemplate.hasKey(key)).isFalse();
                });
    }
}
