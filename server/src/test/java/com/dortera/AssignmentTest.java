/*
 * Checks which users the engine assigns to the department approval node Activity_01baru6 under
 * each assignee type in the node config. The helper assigneesOf overwrites that node's config,
 * starts a process as the given user with only a days variable, and reads the task's assignee or
 * candidates straight from the engine tables. The test deploys once and then calls the helper once
 * per assignee type.
 */
package com.dortera;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 引擎监听器按节点配置指定处理人
 */
class AssignmentTest extends ServerTestSupport {

    /**
     * A unique process key keeps this class's node configs apart from the definitions of every
     * other test in the same tenant.
     */
    private final String key = uniqueKey();

    /** 配置部门审批节点，以 userId 发起（不带按节点KEY指定的变量），返回部门审批节点的处理人（单人为 assignee，多人为候选人） */
    private List<String> assigneesOf(Map<String, Object> config, String userId, int days) {
        // The current config is read first to get its id, because a save without an id is refused
        // (NodeConfigAndSearchTest checks this).
        Map<String, Object> current = ok(get("/taskNodeConfig?procDefKey=" + key + "&taskDefId=Activity_01baru6"));
        config.put("id", current.get("id"));
        config.put("procDefKey", key);
        config.put("taskDefId", "Activity_01baru6");
        ok(post("/taskNodeConfig", config));
        Map<String, Object> info = ok(call(HttpMethod.POST, "/startProcess",
                map("processDefinitionKey", key, "businessKey", uniqueKey(), "variables", map("days", days)), userId));
        String procInstId = (String) info.get("procInstId");
        String taskId = currentTaskId(procInstId);
        // For a single-user task, coalesce returns ASSIGNEE_. When it is null, the left join gives
        // one row per candidate identity link, so a node with several users returns several rows.
        return jdbc.queryForList("select coalesce(t.ASSIGNEE_, l.USER_ID_) from ACT_RU_TASK t left join ACT_RU_IDENTITYLINK l"
                + " on l.TASK_ID_=t.ID_ and l.TYPE_='candidate' where t.ID_=?", String.class, taskId);
    }

    @Test
    void eachAssigneeTypeFindsItsUsers() {
        deploy(key);
        assertThat(assigneesOf(map("assigneeType", "FIXED_USERS", "assigneeUserIds", List.of(WANG)), ZHANG, 3)).containsExactly(WANG);

        // Taking nanoTime modulo 1e9 gives a role id that existing roles are unlikely to have, so
        // ZHAO should be the only holder of that role.
        long roleId = System.nanoTime() % 1000000000L;
        ok(post("/userRole", map("userId", Long.parseLong(ZHAO), "roleIds", List.of(roleId))));
        assertThat(assigneesOf(map("assigneeType", "FIXED_ROLES", "assigneeRoleIds", List.of(String.valueOf(roleId))), ZHANG, 3)).containsExactly(ZHAO);

        // One condition is written bare and the other inside ${...}, so both forms get evaluated:
        // days 3 picks WANG and days 8 picks LI.
        Map<String, Object> conditions = map("assigneeType", "VARIABLE2", "variableConditionList", List.of(
                map("condition", "days > 5", "assigneeUserIds", List.of(LI)),
                map("condition", "${days <= 5}", "assigneeUserIds", List.of(WANG))));
        assertThat(assigneesOf(conditions, ZHANG, 3)).containsExactly(WANG);
        assertThat(assigneesOf(conditions, ZHANG, 8)).containsExactly(LI);

        assertThat(assigneesOf(map("assigneeType", "START_USER"), WANG, 3)).containsExactly(WANG);
        // The leader comes from the sys_employee_org rows seeded in ServerTestSupport, where
        // ZHANG's leader is LI.
        assertThat(assigneesOf(map("assigneeType", "STARTER_LEADER"), ZHANG, 3)).containsExactly(LI);
        // The node is still configured as STARTER_LEADER, and ZHAO has no seeded leader row, so
        // starting the process as ZHAO fails.
        assertThat(failure(call(HttpMethod.POST, "/startProcess", map("processDefinitionKey", key, "businessKey", uniqueKey()), ZHAO)))
                .isEqualTo("流程发起人未设置上级领导");
    }
}
