/*
 * Checks that a task node config is read with its defaults, saved with variable conditions and
 * read back unchanged. It also checks what queryByProcInstId tells each user about the current
 * task, then searches instances and tasks. A save returns the config id and a save without an id
 * is refused, so the test edits the config it read rather than building a new one.
 */
package com.dortera;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.http.HttpMethod.GET;

/**
 * 任务节点配置（含流程变量条件）与当前用户的任务节点、流程实例与任务实例查询
 */
class NodeConfigAndSearchTest extends ServerTestSupport {

    @Test
    void nodeConfigIsSavedWithItsConditionsAndTheCurrentUsersTaskIsTold() {
        String key = uniqueKey();
        deploy(key);
        String path = "/taskNodeConfig?procDefKey=" + key + "&taskDefId=Activity_05hekr7";
        Map<String, Object> config = ok(get(path));
        // Before any save, the HR node reads as DYNAMIC with transfer allowed, and it already
        // carries an id to save against.
        assertThat(config).containsEntry("assigneeType", "DYNAMIC").containsEntry("supportTransfer", true).containsKey("id");
        config.putAll(map("assigneeType", "VARIABLE2", "supportTransfer", false,
                "variableConditionList", List.of(map("condition", "${days > 2}", "assigneeUserIds", List.of(ZHAO, LI)))));
        // The save answers with the same id the config was read with.
        assertThat((Object) ok(post("/taskNodeConfig", config))).isEqualTo(config.get("id"));
        Map<String, Object> read = ok(get(path));
        assertThat(read).containsEntry("id", config.get("id")).containsEntry("assigneeType", "VARIABLE2").containsEntry("supportTransfer", false);
        assertThat((List<Map<String, Object>>) read.get("variableConditionList")).singleElement()
                .satisfies(c -> assertThat(c).containsEntry("condition", "${days > 2}").containsEntry("assigneeUserIds", List.of(ZHAO, LI)));
        // Removing the id makes the same body be refused.
        config.remove("id");
        assertThat(failure(post("/taskNodeConfig", config))).isEqualTo("保存失败,请刷新页面再试");
        // Seven assignee types are offered, and VARIABLE2 is labelled as the variable-condition
        // type.
        assertThat((List<Map<String, Object>>) ok(get("/taskLeadersTypes"))).hasSize(7)
                .contains(Map.of("value", "VARIABLE2", "label", "流程变量作为条件指定"));

        String procInstId = start(key, uniqueKey());
        String query = "/taskNodeConfig/queryByProcInstId?processInstanceId=" + procInstId;
        // WANG holds the department task, so for him it can be completed and transferred.
        assertThat((Map<String, Object>) ok(call(GET, query, null, WANG))).containsEntry("taskId", currentTaskId(procInstId))
                .containsEntry("taskDefKey", "Activity_01baru6").containsEntry("completeAble", true).containsEntry("transferAble", true);
        // ZHANG, the starter, holds no task but may withdraw the instance back to createrSubmit.
        assertThat((Map<String, Object>) ok(get(query))).containsEntry("taskId", null).containsEntry("completeAble", false)
                .containsEntry("withdrawTaskDefKey", "createrSubmit").containsEntry("withdrawAble", true);
        assertThat(failure(get("/taskNodeConfig/queryByProcInstId"))).isEqualTo("流程实例ID不能为空");
    }

    @Test
    void instanceAndTaskSearchFindTheInstance() {
        String key = uniqueKey();
        deploy(key);
        String businessKey = uniqueKey();
        String procInstId = start(key, businessKey);

        // A fragment of the starter's name is enough to match.
        Map<String, Object> found = post("/procInst/search", map("procDefKey", key, "startUserName", "张"));
        assertThat(found).containsEntry("total", 1);
        assertThat((List<Map<String, Object>>) ok(found)).singleElement().satisfies(p -> assertThat(p).containsEntry("id", procInstId)
                .containsEntry("businessKey", businessKey).containsEntry("startUser", "张三").containsEntry("status", "APPROVING")
                .containsEntry("procDefName", "会签流程").containsEntry("isSuspended", false).containsEntry("lackTaskAssigneeCount", 0));
        // Filtering by APPROVED finds nothing, since the instance is still approving.
        assertThat((List<?>) ok(post("/procInst/search", map("procDefKey", key, "status", "APPROVED")))).isEmpty();

        List<Map<String, Object>> tasks = ok(post("/taskInst/search", map("processInstanceId", procInstId)));
        // Task search lists the finished submit task and the open department task, both carrying
        // the business key.
        assertThat(tasks).extracting("taskName", "taskHandler", "businessKey")
                .containsExactly(tuple("创建人提交", "张三", businessKey), tuple("部门审批", "王五", businessKey));
        String newer = start(key, uniqueKey());
        // With pageSize 1, only the newest instance is returned, so results come newest first.
        assertThat((List<Map<String, Object>>) ok(post("/procInst/search", map("procDefKey", key, "pageSize", 1)))).extracting("id").containsExactly(newer);
    }
}
