/*
 * Serves files from the html directory on the classpath for requests under /workflow/api/html/.
 * The path after that prefix is refused if any segment is "..", checked both as received and after
 * URL decoding, with backslashes treated as slashes. Any failure, from a refused path to a missing
 * resource or a copy error, is reported as a single WorkflowException naming the requested path.
 */
package com.dortera.workflow.controller;

import com.dortera.workflow.exception.WorkflowException;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 从类路径的 html 目录读取静态资源并输出
 */
@WebServlet(name="WorkflowServlet", urlPatterns = "/workflow/api/html/*")
public class WorkflowServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        String url=request.getRequestURI();
        // Only the part after the servlet's prefix is kept, so a request for
        // /workflow/api/html/a/b.js looks up html/a/b.js.
        String filePath= StringUtils.substringAfter(url,"/workflow/api/html/");
        try{
            // Checking the decoded form too catches encoded dots: "a/%2E%2E/b" passes the raw
            // check but decodes to "a/../b" and is refused. A malformed escape makes decode throw,
            // which the catch below also turns into the same exception.
            if (!staysInBase(filePath) || !staysInBase(URLDecoder.decode(filePath, StandardCharsets.UTF_8.name()))) {
                throw new WorkflowException("资源("+filePath+")不存在，无法访问");
            }
            // For a missing resource the stream is null; try-with-resources skips closing a null
            // resource, and the copy then fails inside this try.
            try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("html/" + filePath)) {
                IOUtils.copy(inputStream, response.getOutputStream());
            }
        } catch (Exception e) {
            // The refusal thrown above is also caught here and rethrown with the same message, so
            // callers cannot tell a refused path from a missing file.
            throw new WorkflowException("资源("+filePath+")不存在，无法访问");
        }
    }

    /**
     * Null counts as staying inside the base. Only a segment exactly equal to ".." fails, so "..."
     * or "a..b" pass; for example "x\..\y" becomes "x/../y" and is refused.
     */
    private static boolean staysInBase(String path) {
        if (path == null) {
            return true;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }
}
