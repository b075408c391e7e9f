/*
 * Spring bean that hands out snowflake IDs as strings through Hutool's default generator.
 */
package com.dortera.workflow.config;

import cn.hutool.core.util.IdUtil;

import org.springframework.stereotype.Component;

/**
 * 雪花算法ID生成
 */
@Component
public class SnowflakeUtil {

    /**
     * 生成雪花ID(字符串形式)
     */
    public String snowflakeId() {
        return IdUtil.getSnowflakeNextIdStr();
    }
}
