/*
 * Checks that the start page answers at /workflow/index.html and under the API html path while an
 * API call still succeeds, then runs ResourceFilter on mock objects to see which requests it
 * answers itself.
 */
package com.dortera;

import com.dortera.workflow.fitler.ResourceFilter;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 静态文件：web/ 经 ResourceFilter，html/ 经 WorkflowServlet
 */
class StaticResourceTest extends ServerTestSupport {

    @Test
    void aFileUnderWebIsServedWhileTheApiStillAnswers() throws Exception {
        assertThat(rest.getForObject("/workflow/index.html", String.class)).contains("工作流服务");
        assertThat(rest.getForObject(API + "/html/index.html", String.class)).contains("工作流服务");
        ok(get("/category"));

        // 在 context path 下按其后的路径取文件，其余请求交给后续处理
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/yst-workflow/workflow/index.html");
        request.setContextPath("/yst-workflow");
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        new ResourceFilter().doFilter(request, response, chain);
        assertThat(response.getContentAsString(StandardCharsets.UTF_8)).contains("工作流服务");
        // MockFilterChain keeps the request only when the filter calls it, so null shows the
        // filter wrote the file and stopped the chain.
        assertThat(chain.getRequest()).isNull();

        // Only the URI changes, so the context path still applies, and the remainder
        // /workflow/api/category must reach the chain.
        request.setRequestURI("/yst-workflow/workflow/api/category");
        chain = new MockFilterChain();
        new ResourceFilter().doFilter(request, new MockHttpServletResponse(), chain);
        assertThat(chain.getRequest()).isSameAs(request);
    }
}
