package com.dortera;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

/**
 * 我的待办/已办/发起/参与、审批意见、节点信息，流程定义历史与流程图
 */
class ListsAndDiagramsTest extends ServerTestSupport {

    @Test
    void myListsCommentsAndNodesFollowTheInstance() {
        String key = uniqueKey();
        deploy(key);
        String procInstId = start(key, uniqueKey());
        String taskId = currentTaskId(procInstId);
        Map<String, Object> byKey = map("procDefKeys", List.of(key));

        // The raw result is kept so that total can be read alongside data.
        Map<String, Object> todo = call(POST, "/myTodoTask", byKey, WANG);
        assertThat(todo).containsEntry("total", 1);
        assertThat((List<Map<String, Object>>) ok(todo)).singleElement().satisfies(t -> assertThat(t).containsEntry("taskId", taskId)
                .containsEntry("taskName", "部门审批").containsEntry("startUser", "张三").containsEntry("status", "APPROVING"));
        assertThat((List<String>) ok(call(GET, "/currentTaskKeys?procInstId=" + procInstId, null, WANG))).containsExactly("Activity_01baru6");
        // WANG completes the department task with a comment, which moves the instance to
        // Activity_05hekr7, held by ZHAO.
        ok(call(POST, "/complete", map("taskId", taskId, "comment", "部门同意"), WANG));

        assertThat((List<Map<String, Object>>) ok(call(POST, "/myCompletedTask", byKey, WANG))).singleElement()
                .satisfies(t -> assertThat(t).containsEntry("taskId", taskId).containsEntry("taskHandler", "王五"));
        // This list is read as ZHANG, the starter; taskLeaders now names the next approver, ZHAO.
        assertThat((List<Map<String, Object>>) ok(post("/myCreateProcess", map("procDefKey", key)))).singleElement()
                .satisfies(p -> assertThat(p).containsEntry("processInstanceId", procInstId).containsEntry("taskLeaders", "赵六"));
        assertThat((List<Map<String, Object>>) ok(call(POST, "/myParticipateProcess", map("procDefKey", key, "statusList", List.of("APPROVING")), WANG)))
                .singleElement().satisfies(p -> assertThat(p).containsEntry("processInstanceId", procInstId));

        List<Map<String, Object>> comments = ok(get("/comments?processInstanceId=" + procInstId));
        // startsWith allows more comments to follow the submit and agree entries.
        assertThat(comments).extracting("type", "userName", "message")
                .startsWith(tuple("SUBMIT", "张三", "创建人提交"), tuple("AGREE", "王五", "部门同意"));
        Map<String, Object> nodeInfo = ok(get("/nodeInfo?procInstId=" + procInstId));
        // Nodes are listed in diagram order, and lastOptUserName is null for nodes nobody has
        // handled yet. currentNodeIndex 2 is zero-based, so it points at Activity_05hekr7, the
        // third node.
        assertThat((List<Map<String, Object>>) nodeInfo.get("nodes")).extracting("nodeKey", "lastOptUserName").containsExactly(
                tuple("createrSubmit", "张三"), tuple("Activity_01baru6", "王五"), tuple("Activity_05hekr7", null), tuple("end", null));
        assertThat(nodeInfo).containsEntry("currentNodeIndex", 2);
        assertThat(failure(get("/nodeInfo?procInstId=nope"))).isEqualTo("流程实例(id:nope)不存在");
    }

    @Test
    void definitionHistoryAndDiagrams() {
        String key = uniqueKey();
        long id = deploy(key);
        String procInstId = start(key, uniqueKey());
        // Deploying the same definition again creates version 2, while the running instance stays
        // on version 1.
        ok(post("/deploy/" + id, null));

        List<Map<String, Object>> history = ok(get("/processDefinitionHistory/" + key));
        // History lists the newest version first. Version 2 has no instances; version 1 holds the
        // one running instance. version is compared as a string.
        assertThat(history).extracting("version", "latestVersion", "runingProcInst", "totalProcInst")
                .containsExactly(tuple("2", true, 0, 0), tuple("1", false, 1, 1));
        // history.get(1) is version 1, the version the instance runs on.
        Map<String, Object> definition = ok(get("/procDefBpmn/" + history.get(1).get("id")));
        assertThat((String) definition.get("xml")).contains("id=\"" + key + "\"", "createrSubmit");
        Map<String, Object> instance = ok(get("/procInstBpmn/" + procInstId));
        assertThat((String) instance.get("xml")).contains("id=\"" + key + "\"");
        // The finished submit activity is green and the active department approval is red.
        assertThat((List<Map<String, Object>>) instance.get("actInsts")).extracting("actDefKey", "className")
                .contains(tuple("createrSubmit", "green"), tuple("Activity_01baru6", "red"));
        assertThat(failure(get("/procInstBpmn/nope"))).isEqualTo("流程实例(id:nope)不存在");
    }
}
