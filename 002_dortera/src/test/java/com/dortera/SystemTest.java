package com.dortera;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.annotation.DirtiesContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 系统接口（job 20）。/shutdown 关闭应用上下文，所以本类之后该上下文不再给其他测试类复用。
 */
@DirtiesContext
class SystemTest extends ServerTestSupport {

    @Autowired
    private ConfigurableApplicationContext context;

    @Test
    void testSleepsAndShutdownClosesTheApplication() {
        long begin = System.currentTimeMillis();
        assertThat(rest.getForObject(API + "/test", String.class)).isEqualTo("shutdown");
        assertThat(System.currentTimeMillis() - begin).isGreaterThanOrEqualTo(20000);

        assertThat(context.isActive()).isTrue();
        assertThat(rest.getForObject(API + "/shutdown", String.class)).isEqualTo("shutdown");
        assertThat(context.isActive()).isFalse();
    }
}
