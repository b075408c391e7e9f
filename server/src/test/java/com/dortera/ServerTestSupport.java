/*
 * Base class for the server tests. It boots the application on a random port, seeds the run's
 * tenant once, and calls the REST API under /workflow/api with a bearer token for a chosen user in
 * TENANT. Results are maps with success, data and msg, which ok and failure assert on and unwrap.
 * deploy, start, currentTaskId and status build the usual fixture: a category, a definition from
 * bpmn/HUI_QIAN.bpmn20.xml under a unique key, and an instance started by ZHANG.
 */
package com.dortera;

import com.dortera.stubs.signin.TokenIssuer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StreamUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 服务端测试的公共部分：启动整个应用（MariaDB、Redis），用登录替身签发的令牌调用接口。
 * 每次运行使用一个新租户，库里已有的数据不影响结果。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServerTestSupport {

    /**
     * The value is 100000 plus nanoTime modulo 1e8, so each JVM run gets a new numeric tenant of
     * at least 100000. Ten times the tenant is the base for seeded row ids.
     */
    protected static final String TENANT = String.valueOf(100000 + System.nanoTime() % 100000000);
    /**
     * User ids are kept as strings because they go into tokens, process variables and engine
     * columns; AssignmentTest parses ZHAO when a number is needed.
     */
    protected static final String ZHANG = "1", LI = "319833044814266368", WANG = "2", ZHAO = "3";
    protected static final String API = "/workflow/api";
    /**
     * The flag is static, so seeding runs once per JVM for all subclasses, not once per test
     * class.
     */
    private static boolean prepared;

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    /** 本租户的员工上级与租户用户（平台表替身只给租户0放了数据） */
    @BeforeEach
    void prepareTenant() {
        if (prepared) {
            return;
        }
        // Each pair is a user and that user's leader: ZHANG→LI, LI→ZHANG, WANG→ZHANG. ZHAO gets no
        // row, which AssignmentTest relies on for the missing-leader failure.
        String[][] leaders = {{ZHANG, LI}, {LI, ZHANG}, {WANG, ZHANG}};
        long base = Long.parseLong(TENANT) * 10;
        for (int i = 0; i < leaders.length; i++) {
            // emp_code is built by text concatenation, not addition: with base 1001234560 and i 1
            // it becomes E10012345601.
            jdbc.update("insert into sys_employee_org(id,user_id,tenant_id,def,leader_user_id,emp_code) values(?,?,?,true,?,?)",
                    base + i, leaders[i][0], TENANT, leaders[i][1], "E" + base + i);
            jdbc.update("insert into sys_tenant_user(id,sys_user_id,sys_tenant_id) values(?,?,?)", base + i, leaders[i][0], TENANT);
        }
        prepared = true;
    }

    protected Map<String, Object> call(HttpMethod method, String path, Object body, String userId) {
        HttpHeaders headers = new HttpHeaders();
        try {
            // The token binds the user to TENANT; the checked exception is wrapped so callers need
            // no throws clause.
            headers.setBearerAuth(TokenIssuer.token(userId, TENANT));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Every response is read as a Map, whatever the endpoint returns in data.
        return rest.exchange(API + path, method, new HttpEntity<>(body, headers),
                new ParameterizedTypeReference<Map<String, Object>>() {}).getBody();
    }

    protected Map<String, Object> get(String path) {
        return call(HttpMethod.GET, path, null, ZHANG);
    }

    protected Map<String, Object> post(String path, Object body) {
        return call(HttpMethod.POST, path, body, ZHANG);
    }

    /** 成功结果的 data */
    @SuppressWarnings("unchecked")
    protected static <T> T ok(Map<String, Object> result) {
        // as(...) puts the whole response into the failure message, so a failed call shows its
        // msg.
        assertThat(result.get("success")).as(String.valueOf(result)).isEqualTo(true);
        // The cast is unchecked: T is whatever the caller assigns, and a mismatch surfaces there
        // as a ClassCastException.
        return (T) result.get("data");
    }

    /** 失败结果的提示信息 */
    protected static String failure(Map<String, Object> result) {
        assertThat(result.get("success")).as(String.valueOf(result)).isEqualTo(false);
        return (String) result.get("msg");
    }

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated key keeps the last value.
     */
    protected static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** 新建类别与流程定义，保存测试流程图（流程KEY为 key）并部署，返回流程定义ID */
    protected long deploy(String key) {
        long categoryId = ((Number) ok(post("/category", map("name", "类别" + key)))).longValue();
        long id = ((Number) ok(post("/procDef", map("name", "流程" + key, "key", key, "categoryId", categoryId)))).longValue();
        // Replacing the process id makes the deployed definition's key equal key, so several
        // deployments of the one diagram stay apart.
        ok(post("/procDef/xml", map("id", id, "xml", bpmn().replace("id=\"HUI_QIAN\"", "id=\"" + key + "\""))));
        ok(post("/deploy/" + id, null));
        return id;
    }

    protected static String bpmn() {
        try {
            return StreamUtils.copyToString(new ClassPathResource("bpmn/HUI_QIAN.bpmn20.xml").getInputStream(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String uniqueKey() {
        // The key is P followed by 12 hex characters, so it always starts with a letter.
        return "P" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** 以张三发起流程：部门审批由王五、人事审批由赵六处理（流程变量按节点KEY指定） */
    protected String start(String key, String businessKey) {
        // Variables named after node ids carry each node's assignee list; days 3 satisfies the
        // days <= 5 conditions used elsewhere.
        Map<String, Object> variables = map("Activity_01baru6", List.of(WANG), "Activity_05hekr7", List.of(ZHAO), "days", 3);
        Map<String, Object> info = ok(post("/startProcess", map("processDefinitionKey", key, "procInstName", "测试-" + businessKey,
                "businessKey", businessKey, "variables", variables)));
        return (String) info.get("procInstId");
    }

    /** 流程实例当前任务ID */
    protected String currentTaskId(String procInstId) {
        // queryForObject fails if the instance has no main task or more than one; subtasks are
        // excluded.
        return jdbc.queryForObject("select ID_ from ACT_RU_TASK where PROC_INST_ID_=? and PARENT_TASK_ID_ is null", String.class, procInstId);
    }

    protected String status(String procInstId) {
        // The status comes from the application's own wf_procInst table, not from the engine.
        return jdbc.queryForObject("select status from wf_procInst where procInstId=?", String.class, procInstId);
    }
}
