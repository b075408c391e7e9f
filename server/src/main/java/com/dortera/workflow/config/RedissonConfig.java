/*
 * Builds the Redisson clients and Redis template for two property-driven modes: a primary cluster
 * client when redis.redisson-cluster-config.enabled is true, and three single-server clients for
 * redlock when redis.redlock-instance-config.enabled is true. In cluster mode a
 * RedissonConnectionFactory wraps the cluster client. The unconditional RedisTemplate uses
 * whatever RedisConnectionFactory the context holds and adds the redis.prefix value to every key.
 * Each client method falls back to a client with Redisson's default configuration when its address
 * property is blank, so a missing address logs a warning instead of stopping startup.
 */
package com.dortera.workflow.config;

import cn.hutool.core.util.StrUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.redisson.config.TransportMode;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.redisson.spring.starter.RedissonAutoConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Ordering this class before the Redis and Redisson auto-configurations lets their missing-bean
 * conditions see the clients and redisTemplate defined here.
 */
@Configuration
@AutoConfigureBefore({RedisAutoConfiguration.class, RedissonAutoConfiguration.class})
@ConditionalOnClass({Redisson.class, RedisOperations.class})
public class RedissonConfig {
    private static final Logger log = LoggerFactory.getLogger(RedissonConfig.class);
    //------------------集群redisson配置start-----------------------//

    @Value("${redis.redisson-cluster-config.nodes:#{null}}")
    private String nodes;

    // Defaults to null when unset and is handed unchanged to setPassword.
    @Value("${redis.redisson-cluster-config.password:#{null}}")
    private String password;

    //------------------集群redisson配置end-----------------------//
    //------------------redlock配置start-----------------------//

    @Value("${redis.redlock-instance-config.database:#{0}}")
    private int database;

    /**
     * node0 信息
     */
    @Value("${redis.redlock-instance-config.node0.host:#{null}}")
    private String node0Host;


    // Like the other node passwords, null when unset; the three nodes may use different passwords
    // but share one database index.
    @Value("${redis.redlock-instance-config.node0.password:#{null}}")
    private String node0Password;

    /**
     * node1 信息
     */
    @Value("${redis.redlock-instance-config.node1.host:#{null}}")
    private String node1Host;


    @Value("${redis.redlock-instance-config.node1.password:#{null}}")
    private String node1Password;

    /**
     * node2 信息
     */
    @Value("${redis.redlock-instance-config.node2.host:#{null}}")
    private String node2Host;


    @Value("${redis.redlock-instance-config.node2.password:#{null}}")
    private String node2Password;

    //------------------redlock配置end-----------------------//
    @Value("${redis.prefix:#{''}}")
    private String prefix;

    // @Primary makes an unqualified RedissonClient injection resolve to this cluster client when
    // both modes are enabled; with the cluster flag off, this bean is not created at all.
    @Primary
    @Bean("cluster_redis_client")
    @ConditionalOnProperty(prefix = "redis.redisson-cluster-config",name = "enabled",havingValue = "true")
    public RedissonClient initRedissonClient() {
        //集群模式
        if (StrUtil.isBlank(nodes)) {
            // Blank or missing nodes: warn and return a default-configured client rather than
            // throw.
            log.warn("加载redission配置失败");
            return Redisson.create();
        }

        Config config = new Config();
        config.setTransportMode(TransportMode.NIO);
        // nodes is comma-separated and each entry is stripped, so "h1:7000, h2:7001" yields two
        // addresses "h1:7000" and "h2:7001". Topology is rescanned every 3000 ms; connect, command
        // and retry times are 20000, 5000 and 3000 ms; master and slave pools each keep 16 idle
        // and at most 32 connections.
        config.useClusterServers()
                .addNodeAddress(Arrays.stream(nodes.split(",")).map(String::strip).toArray(String[]::new))
                .setPassword(password)
                .setScanInterval(3000)
                .setSubscriptionConnectionPoolSize(25) // pub/sub 订阅模式连接池大小
                .setSlaveConnectionMinimumIdleSize(16)
                .setSlaveConnectionPoolSize(32)
                .setMasterConnectionMinimumIdleSize(16)
                .setMasterConnectionPoolSize(32)
                .setConnectTimeout(20 * 1000)
                .setTimeout(5 * 1000)
                .setRetryInterval(3 * 1000);

        return Redisson.create(config);
    }

    // 节点 0；也以 redisson 为名：只启用 redlock 时 redisson-spring-boot-starter 的连接工厂按此名取用它
    @Bean({"redis_single_client0", "redisson"})
    @ConditionalOnProperty(prefix = "redis.redlock-instance-config",name = "enabled",havingValue = "true")
    public RedissonClient initRedissonClientSingle0() {
        // Same blank-address fallback as the cluster client, applied per node.
        if (StrUtil.isBlank(node0Host)) {
            log.warn("加载redission配置node0失败");
            return Redisson.create();
        }

        Config config = new Config();

        // Pool sizes and timeouts match the cluster client; the database index comes from the
        // shared redlock database property, which defaults to 0.
        config
                .useSingleServer()
                .setAddress(node0Host)
                .setPassword(node0Password)
                .setSubscriptionConnectionPoolSize(25)
                .setConnectionMinimumIdleSize(16)
                .setConnectionPoolSize(32)
                .setConnectTimeout(20 * 1000)
                .setTimeout(5 * 1000)
                .setRetryInterval(3 * 1000)
                .setDatabase(database);

        return Redisson.create(config);
    }

    // 节点 1
    @Bean("redis_single_client1")
    @ConditionalOnProperty(prefix = "redis.redlock-instance-config",name = "enabled",havingValue = "true")
    public RedissonClient initRedissonClientSingle1() {
        // Node 1 differs from node 0 only in host, password and bean name; settings changed on one
        // node need the same change on the others.
        if (StrUtil.isBlank(node1Host)) {
            log.warn("加载redission配置node1失败");
            return Redisson.create();
        }

        Config config = new Config();

        config
                .useSingleServer()
                .setAddress(node1Host)
                .setPassword(node1Password)
                .setSubscriptionConnectionPoolSize(25)
                .setConnectionMinimumIdleSize(16)
                .setConnectionPoolSize(32)
                .setConnectTimeout(20 * 1000)
                .setTimeout(5 * 1000)
                .setRetryInterval(3 * 1000)
                .setDatabase(database);

        return Redisson.create(config);
    }

    // 节点 2
    @Bean("redis_single_client2")
    @ConditionalOnProperty(prefix = "redis.redlock-instance-config",name = "enabled",havingValue = "true")
    public RedissonClient initRedissonClientSingle2() {
        // Node 2, built the same way as nodes 0 and 1.
        if (StrUtil.isBlank(node2Host)) {
            log.warn("加载redission配置node2失败");
            return Redisson.create();
        }

        Config config = new Config();

        config
                .useSingleServer()
                .setAddress(node2Host)
                .setPassword(node2Password)
                .setSubscriptionConnectionPoolSize(25)
                .setConnectionMinimumIdleSize(16)
                .setConnectionPoolSize(32)
                .setConnectTimeout(20 * 1000)
                .setTimeout(5 * 1000)
                .setRetryInterval(3 * 1000)
                .setDatabase(database);

        return Redisson.create(config);
    }

    /**
     * redis spring  cache start
     */
    @Bean
    @ConditionalOnProperty(prefix = "redis.redisson-cluster-config",name = "enabled",havingValue = "true")
    public RedisConnectionFactory initRedissonConnectionFactory(@Qualifier("cluster_redis_client") RedissonClient
                                                                        redissonClient) {
        // The qualifier binds this factory to the cluster client even when the node clients also
        // exist.
        return new RedissonConnectionFactory(redissonClient);
    }

    // Created in both modes; its connection comes from whichever RedisConnectionFactory bean is
    // present.
    @Bean
    public RedisTemplate redisTemplate(RedisConnectionFactory redisConnectionFactory) {

        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        // One prefixing serializer serves both keys and hash keys, so hash field names get the
        // prefix too.
        RedisSerializer<String> redisSerializer = redisSerializer();
        //连接工厂，鉴定方式（密码，账号）等
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        //key采用String的序列化方式
        redisTemplate.setKeySerializer(redisSerializer);
        //hash的key采用String的序列化方式
        redisTemplate.setHashKeySerializer(redisSerializer);
        //value序列化方式采用JDK序列化
        redisTemplate.setValueSerializer(new JdkSerializationRedisSerializer());
        //hash的value序列化方式采用JDK序列化
        redisTemplate.setHashValueSerializer(new JdkSerializationRedisSerializer());
        return redisTemplate;
    }

    // key 序列化时加上前缀，反序列化时去掉前缀
    private RedisSerializer<String> redisSerializer() {
        return new RedisSerializer<String>() {
            private final Charset charset = StandardCharsets.UTF_8;

            @Override
            public String deserialize(byte[] bytes) {
                if (bytes == null) {
                    return null;
                }
                String saveKey = new String(bytes, charset);
                // With prefix "app:", stored "app:user:1" reads back as "user:1"; a stored key
                // without the prefix is returned unchanged.
                if (saveKey.startsWith(prefix)) {
                    saveKey = saveKey.substring(prefix.length());
                }
                return saveKey;
            }

            @Override
            public byte[] serialize(String string) {
                // With prefix "app:", "user:1" is written as the UTF-8 bytes of "app:user:1". The
                // concatenation runs before the null check, but for a null input its result is
                // dropped and null is returned.
                String key = prefix + string;
                return string == null ? null : key.getBytes(charset);
            }
        };
    }

    /**
     * redis spring  cache end
     */

}
