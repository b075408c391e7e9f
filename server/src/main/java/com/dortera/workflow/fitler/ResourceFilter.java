/*
 * Serves static files for requests under /workflow/ from the "web/" classpath folder, and passes
 * other requests down the filter chain. The context-relative URL is checked against the prefix,
 * the rest is looked up as a resource, and found bytes are written straight to the response.
 */
package com.dortera.workflow.fitler;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebFilter(urlPatterns = { "/workflow/*" })
public class ResourceFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(ResourceFilter.class);

    // Prefix matched against the context-relative URL, e.g. /workflow/js/app.js maps to
    // web/js/app.js.
    private String path = "/workflow/";

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // 去掉 context path 后再比较, 如 /yst-workflow/workflow/index.html -> /workflow/index.html
        String url = httpRequest.getRequestURI().substring(httpRequest.getContextPath().length());
        log.info("----->{}",url);

        if (url.startsWith(path)) {
            // substringAfter splits at the first match, which is the leading prefix because
            // startsWith already held.
            String resource = StringUtils.substringAfter(url, path);
            // serves static files from the "web/" classpath folder; no escaping out of it
            if (resource.contains("..")) {
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            try (InputStream in = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("web/" + resource)
            ) {
                // web/ 下没有该文件(如 /workflow/api/...)时交给后续处理
                if (in == null) {
                    chain.doFilter(request, response);
                    return;
                }
                // The chain is not called here, so later filters and servlets never see this
                // request.
                IOUtils.copy(in, response.getOutputStream());
            }

        } else {
            // URLs outside the prefix pass through untouched.
            chain.doFilter(request, response);
        }

    }


}
