package com.dortera;

import com.dortera.stubs.signin.TokenIssuer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

/**
 * 流程管理、代理人、用户/角色/上级与下拉查询
 */
class AdminTest extends ServerTestSupport {

    /** 本次运行独有的用户（孙七），重置处理人只动他的任务 */
    private static final String SUN = String.valueOf(Long.parseLong(TENANT) * 10 + 7);

    @Test
    void procManageListsAUsersTasksAndHandsThemToAnother() {
        jdbc.update("insert into sys_user(id,username,last_name) values(?,?,?)", SUN, "sun" + SUN, "孙七");
        String key = uniqueKey();
        deploy(key);
        // The variable named after the first node lists only SUN, and the next assertion expects
        // exactly that node's task in SUN's task list.
        Map<String, Object> info = ok(post("/startProcess", map("processDefinitionKey", key, "businessKey", uniqueKey(),
                "variables", map("Activity_01baru6", List.of(SUN)))));
        String procInstId = (String) info.get("procInstId"), taskId = currentTaskId(procInstId);

        assertThat((List<Map<String, Object>>) ok(get("/procManage/" + SUN + "/taskInfo"))).singleElement().satisfies(t -> assertThat(t)
                .containsEntry("taskId", taskId).containsEntry("procInstId", procInstId).containsEntry("taskDefKey", "Activity_01baru6"));
        // After the handover SUN has nothing left and ZHAO holds the same task id; anySatisfy is
        // used because ZHAO may already have other tasks.
        ok(post("/procManage/resetTaskhandler", map("userId", SUN, "newUserId", ZHAO)));
        assertThat((List<?>) ok(get("/procManage/" + SUN + "/taskInfo"))).isEmpty();
        assertThat((List<Map<String, Object>>) ok(get("/procManage/" + ZHAO + "/taskInfo"))).anySatisfy(t -> assertThat(t).containsEntry("taskId", taskId));
        // Omitting newUserId is rejected with the message checked here.
        assertThat(failure(post("/procManage/resetTaskhandler", map("userId", SUN)))).isEqualTo("新处理人不能为空");
    }

    @Test
    void anAgentSeesTheTasksOfThePersonTheyStandInFor() {
        String key = uniqueKey();
        deploy(key);
        String procInstId = start(key, uniqueKey());
        Map<String, Object> byKey = map("procDefKeys", List.of(key));
        // Before any agent entry ZHAO sees nothing for this key, which shows the later result
        // comes from the agent rule.
        assertThat((List<?>) ok(call(POST, "/myTodoTask", byKey, ZHAO))).isEmpty();

        // WANG, calling as himself, names ZHAO as agent for this key; ZHAO then gets the task with
        // WANG's name, 王五, as taskHandler.
        ok(call(POST, "/agent", map("procDefKey", key, "agentUserIds", List.of(ZHAO)), WANG));
        assertThat((List<Map<String, Object>>) ok(call(POST, "/myTodoTask", byKey, ZHAO))).singleElement()
                .satisfies(t -> assertThat(t).containsEntry("processInstanceId", procInstId).containsEntry("taskHandler", "王五"));
        assertThat((List<Map<String, Object>>) ok(call(GET, "/agent?procDefKey=" + key, null, WANG))).singleElement()
                .satisfies(a -> assertThat(a).containsEntry("procDefName", "流程" + key).containsEntry("agentUserIds", List.of(ZHAO)));
        // Saving an agent without procDefKey fails with the message checked here.
        assertThat(failure(call(POST, "/agent", map("agentUserIds", List.of(ZHAO)), WANG))).isEqualTo("流程定义KEY不能为空");
    }

    @Test
    void usersRolesLeadersAndPickLists() throws Exception {
        assertThat((List<Map<String, Object>>) ok(get("/user?username=wangwu"))).singleElement()
                .satisfies(u -> assertThat(u).containsEntry("id", 2).containsEntry("lastname", "王五"));
        // Ids derive from SUN so each run uses fresh rows, e.g. SUN 127 gives user 128 and roles
        // 1280 to 1283.
        long user = Long.parseLong(SUN) + 1, role = user * 10;
        ok(post("/userRole", map("userId", user, "roleIds", List.of(role, role + 1))));
        // The second save replaces the first, so only the last two roles remain.
        ok(post("/userRole", map("userId", user, "roleIds", List.of(role + 2, role + 3))));
        assertThat(jdbc.queryForList("select roleId from wf_user_role where userId=?", Long.class, user)).containsExactlyInAnyOrder(role + 2, role + 3);
        assertThat((List<String>) ok(call(GET, "/getUserLeaders", null, WANG))).containsExactly(ZHANG);
        HttpHeaders expired = new HttpHeaders();
        // The token's time argument is one hour in the past, and the endpoint must then answer
        // with success false.
        expired.setBearerAuth(TokenIssuer.token(WANG, TENANT, System.currentTimeMillis() / 1000 - 3600));
        assertThat(rest.exchange(API + "/getUserLeaders", GET, new HttpEntity<>(expired), Map.class).getBody()).containsEntry("success", false);

        String key = uniqueKey();
        long categoryId = ((Number) ok(post("/category", map("name", "下拉类别")))).longValue();
        ok(post("/procDef", map("name", "下拉流程", "key", key, "categoryId", categoryId)));
        assertThat((List<Map<String, Object>>) ok(get("/query/categorys"))).contains(Map.of("value", String.valueOf(categoryId), "label", "下拉类别"));
        assertThat((List<Map<String, Object>>) ok(get("/query/procDefs"))).contains(Map.of("value", key, "label", "下拉流程"));
        // Each user's label joins lastname and username with " - ".
        assertThat((List<Map<String, Object>>) ok(get("/query/users"))).extracting("value", "label").containsExactlyInAnyOrder(
                tuple(ZHANG, "张三 - zhangsan"), tuple(LI, "李四 - lisi"), tuple(WANG, "王五 - wangwu"));
    }
}
