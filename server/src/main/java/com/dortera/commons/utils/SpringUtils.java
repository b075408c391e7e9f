/*
 * Exposes the Spring application context through static methods, so code that is not a bean, such
 * as DBUtils, SqlUtils and JwtUtils, can reach beans, configuration properties and the current
 * HTTP request. Spring sets the context when it creates this component, and static calls made
 * before then find a null context. The configuration getters apply defaults: tenancy on, the MySQL
 * dialect and no schema prefix. The expression method evaluates Spring Expression Language
 * conditions against a map of process variables.
 */
package com.dortera.commons.utils;

import com.dortera.commons.enums.DBType;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.expression.MapAccessor;
import org.springframework.core.env.Environment;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class SpringUtils implements ApplicationContextAware {

    /**
     * Held in a static field so every static caller shares the context that Spring passes to
     * setApplicationContext.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        SpringUtils.applicationContext = applicationContext;
    }

    public static <T> T getBean (Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    public static Object getBean (String beanName) {
        return applicationContext.getBean(beanName);
    }

    /**
     * Works only on a thread bound to a web request. Elsewhere getRequestAttributes returns null
     * and this call throws NullPointerException.
     */
    public static HttpServletRequest getRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
    }

    public static HttpServletResponse getResponse() {
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
    }

    public static String getUserAgent() {
        return getRequest().getHeader("user-agent");
    }

    public static JdbcTemplate getJdbcTemplate() {
        return getBean(JdbcTemplate.class);
    }

    public static NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
        return getBean(NamedParameterJdbcTemplate.class);
    }

    /**
     * Closing the context destroys its beans, so later bean lookups through this class stop
     * working.
     */
    public static void shutdown() {
        ((ConfigurableApplicationContext)applicationContext).close();
    }

    public static <T> T getValue(String key, Class<T> clazz) {
        // Reads through the Spring Environment, so any registered property source is searched. An
        // absent key gives null.
        return getBean(Environment.class).getProperty(key, clazz);
    }

    public static boolean hasTenant() {
        Boolean hasTenant = SpringUtils.getValue("workflow.hasTenant", Boolean.class);
        // An unset workflow.hasTenant counts as true, so tenancy stays on unless it is set to
        // false.
        return hasTenant == null || hasTenant;
    }

    public static DBType getDBType() {
        DBType dbType = SpringUtils.getValue("workflow.DBType", DBType.class);
        // An unset workflow.DBType means MySQL.
        return dbType == null ? DBType.MySQL : dbType;
    }

    public static String getSystemDBName() {
        String systemDBName = SpringUtils.getValue("workflow.SystemDBName", String.class);
        String character = getDBType().equals(DBType.MySQL) ? "`" : "\"";
        // Builds a quoted schema prefix, e.g. wf gives `wf`. under MySQL and "wf". under Oracle. A
        // blank or unset name gives an empty string, so table names stay unqualified.
        return StringUtils.isBlank(systemDBName) ? "" : character + systemDBName.trim() + character + ".";
    }

    /**
     * 判断条件在流程变量上是否成立。条件按变量名书写，可带 ${} 包裹，例如 days > 3 或 ${days > 3}
     */
    public static boolean expression(String condition, Map<String, Object> variables) {
        // A blank condition counts as false rather than raising an error.
        if (StringUtils.isBlank(condition)) {
            return false;
        }
        String expression = condition.trim();
        // Strips one ${...} wrapper, so ${days > 3} and days > 3 parse the same way.
        if (expression.startsWith("${") && expression.endsWith("}")) {
            expression = expression.substring(2, expression.length() - 1);
        }
        // The variables map is the root object, and MapAccessor lets bare names read map entries.
        // With days=5, the condition days > 3 is true.
        StandardEvaluationContext context = new StandardEvaluationContext(variables);
        context.addPropertyAccessor(new MapAccessor());
        // Only a Boolean.TRUE result counts as true, and a null result is false. Parse errors and
        // results that cannot convert to Boolean throw exceptions.
        return Boolean.TRUE.equals(new SpelExpressionParser().parseExpression(expression).getValue(context, Boolean.class));
    }
}
