/*
 * Checks two system endpoints. /test must reply "shutdown" after at least 20 seconds. /shutdown
 * must close the injected application context, which the test then polls to become inactive.
 */
package com.dortera;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestExecutionListeners;
import org.springframework.test.context.support.DependencyInjectionTestExecutionListener;
import org.springframework.test.context.support.DirtiesContextTestExecutionListener;
import org.springframework.web.client.ResourceAccessException;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 系统接口。/shutdown 关闭应用上下文，所以本类之后该上下文不再给其他测试类复用；
 * 只留注入与 DirtiesContext 两个监听器，其余的监听器在测试后还要读取（已关闭的）上下文。
 */
@DirtiesContext
@TestExecutionListeners({DependencyInjectionTestExecutionListener.class, DirtiesContextTestExecutionListener.class})
class SystemTest extends ServerTestSupport {

    @Autowired
    private ConfigurableApplicationContext context;

    @Test
    void testSleepsAndShutdownClosesTheApplication() throws InterruptedException {
        long begin = System.currentTimeMillis();
        assertThat(rest.getForObject(API + "/test", String.class)).isEqualTo("shutdown");
        // Only a lower bound is checked, so a slow machine cannot fail this.
        assertThat(System.currentTimeMillis() - begin).isGreaterThanOrEqualTo(20000);

        assertThat(context.isActive()).isTrue();
        try {
            rest.getForObject(API + "/shutdown", String.class);
        } catch (ResourceAccessException e) {
            // 上下文在请求线程内关闭，内嵌 Tomcat 先停，连接在答复前就已关闭，其余的关闭随后完成
        }
        // Closing finishes after the connection drops, so this waits up to 100 × 100 ms, about 10
        // seconds.
        for (int i = 0; i < 100 && context.isActive(); i++) {
            Thread.sleep(100);
        }
        assertThat(context.isActive()).isFalse();
    }
}
