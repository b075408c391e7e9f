/*
 * Covers the service API and the task actions on one shared deployment: start, variables, current
 * task info, approve and reject, delete, complete with automatic follow-up approval, back,
 * withdraw, transfer, delegate, change assignee, invalid, interrupt and add-sign. Each test starts
 * its own instance, usually through start, which puts WANG at department approval and ZHAO at HR.
 * Results are read from the engine runtime tables and from wf_procInst and wf_comment.
 */
package com.dortera;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 业务系统接口与任务处理：审批、驳回、撤回、委派/转办/改负责人、作废/中断、加签
 */
class ProcessTest extends ServerTestSupport {

    /**
     * The key is static so it survives JUnit creating a new instance per test method; deployOnce
     * deploys it before the first test only.
     */
    private static String key;

    @BeforeEach
    void deployOnce() {
        if (key == null) {
            key = uniqueKey();
            deploy(key);
        }
    }

    /**
     * PARENT_TASK_ID_ is null excludes subtasks, and queryForObject requires exactly one main
     * task.
     */
    private String assignee(String procInstId) {
        return jdbc.queryForObject("select ASSIGNEE_ from ACT_RU_TASK where PROC_INST_ID_=? and PARENT_TASK_ID_ is null", String.class, procInstId);
    }

    private String taskKey(String procInstId) {
        return jdbc.queryForObject("select TASK_DEF_KEY_ from ACT_RU_TASK where PROC_INST_ID_=? and PARENT_TASK_ID_ is null", String.class, procInstId);
    }

    @Test
    void serviceApiStartsReadsApprovesRejectsAndDeletes() {
        // A start without a businessKey is refused.
        assertThat(failure(post("/startProcess", map("processDefinitionKey", key)))).isEqualTo("业务KEY不能为空");
        String businessKey = uniqueKey();
        String procInstId = start(key, businessKey);
        // Starting a second process for the same businessKey is refused.
        assertThat(failure(post("/startProcess", map("processDefinitionKey", key, "businessKey", businessKey)))).isEqualTo("该业务已经启动了流程不能重复启动");
        assertThat(status(procInstId)).isEqualTo("APPROVING");

        // days changes from 3 to 9, and the engine stores the integer in the LONG_ column.
        ok(post("/setVariables", map("procInstId", procInstId, "variables", map("days", 9))));
        assertThat(jdbc.queryForObject("select LONG_ from ACT_RU_VARIABLE where PROC_INST_ID_=? and NAME_='days'", Long.class, procInstId)).isEqualTo(9);

        // The result is keyed by instance id, and taskLeaderUserIds holds WANG's id.
        Map<String, Map<String, Object>> infos = ok(post("/currentTaskInfos", map("procInstIds", List.of(procInstId))));
        assertThat(infos.get(procInstId)).containsEntry("taskDefKey", "Activity_01baru6").containsEntry("taskLeaderUserIds", WANG);
        Map<String, Object> info = ok(post("/currentTaskInfo?procInstId=" + procInstId, null));
        assertThat(info).containsEntry("taskName", "部门审批").containsEntry("taskLeaders", "王五");
        List<Map<String, Object>> comments = ok(post("/commentInfos?procInstId=" + procInstId, null));
        // commentInfos has one entry per node on the path, including Activity_05hekr7, which has
        // not been reached yet.
        assertThat(comments).extracting(c -> c.get("taskDefKey")).containsExactly("createrSubmit", "Activity_01baru6", "Activity_05hekr7");
        assertThat(comments.get(0)).containsEntry("type", "SUBMIT").containsEntry("userName", "张三");

        // currentUserId is the acting user: 2 is WANG, the department approver; 3 is ZHAO, the HR
        // approver.
        ok(post("/approve", map("procInstId", procInstId, "action", "AGREE", "currentUserId", 2, "comment", "部门同意")));
        assertThat(taskKey(procInstId)).isEqualTo("Activity_05hekr7");
        List<Map<String, Object>> backNodes = ok(get("/canBackNodes?procInstId=" + procInstId));
        assertThat(backNodes).extracting(n -> n.get("actDefKey")).containsExactly("createrSubmit", "Activity_01baru6");
        // A REJECT without backTaskId is refused. With the actId of createrSubmit, the first back
        // node, the instance returns to the submitter with status REJECTED.
        assertThat(failure(post("/approve", map("procInstId", procInstId, "action", "REJECT", "currentUserId", 3)))).isEqualTo("未设置驳回的目标节点");
        ok(post("/approve", map("procInstId", procInstId, "action", "REJECT", "currentUserId", 3, "backTaskId", backNodes.get(0).get("actId"))));
        assertThat(taskKey(procInstId)).isEqualTo("createrSubmit");
        assertThat(status(procInstId)).isEqualTo("REJECTED");
        // A currentUserId that matches no user is refused.
        assertThat(failure(post("/approve", map("procInstId", procInstId, "action", "AGREE", "currentUserId", 999)))).isEqualTo("用户(ID:999)不存在");

        // Deleting marks the status DELETE and removes the runtime tasks.
        ok(post("/deleteProcess", map("procInstId", procInstId, "comment", "不要了")));
        assertThat(status(procInstId)).isEqualTo("DELETE");
        assertThat(jdbc.queryForObject("select count(1) from ACT_RU_TASK where PROC_INST_ID_=?", Long.class, procInstId)).isZero();
    }

    @Test
    void completeMovesOnAndCompletesTheNextTaskOfTheSamePerson() {
        // An empty taskId is refused before any lookup.
        assertThat(failure(post("/complete", map("taskId", "")))).isEqualTo("任务ID不能为空");
        // Both approval nodes are given to WANG through node-keyed variables. Completing the first
        // task auto-completes the second (AUTO_AGREE), and the instance ends APPROVED.
        Map<String, Object> variables = map("Activity_01baru6", List.of(WANG), "Activity_05hekr7", List.of(WANG));
        String procInstId = (String) ((Map<?, ?>) ok(post("/startProcess", map("processDefinitionKey", key, "businessKey", uniqueKey(), "variables", variables)))).get("procInstId");
        assertThat(assignee(procInstId)).isEqualTo(WANG);

        ok(call(HttpMethod.POST, "/complete", map("taskId", currentTaskId(procInstId), "comment", "同意"), WANG));
        assertThat(status(procInstId)).isEqualTo("APPROVED");
        assertThat(jdbc.queryForList("select type from wf_comment where procInstId=? order by id", String.class, procInstId))
                .containsExactly("SUBMIT", "AGREE", "AUTO_AGREE");
    }

    @Test
    void rejectToAnEarlierNodeAndResubmit() {
        String procInstId = start(key, uniqueKey());
        ok(call(HttpMethod.POST, "/complete", map("taskId", currentTaskId(procInstId)), WANG));
        // ZHAO holds the HR task and asks for the earlier nodes; the department node is chosen
        // from them.
        List<Map<String, Object>> nodes = ok(call(HttpMethod.GET, "/backNodes?processInstanceId=" + procInstId, null, ZHAO));
        Map<String, Object> department = nodes.stream().filter(n -> "Activity_01baru6".equals(n.get("actDefKey"))).findFirst().orElseThrow();

        // Going back to the department node reassigns it, and the status stays APPROVING because
        // the instance did not return to the submitter.
        ok(call(HttpMethod.POST, "/back", map("processInstanceId", procInstId, "targetActInsId", department.get("actId"), "comment", "重审"), ZHAO));
        assertThat(taskKey(procInstId)).isEqualTo("Activity_01baru6");
        assertThat(status(procInstId)).isEqualTo("APPROVING");

        // The first back node is createrSubmit. Going back there sets REJECTED, and
        // currentTaskInfo carries the back comment as backMessage.
        Map<String, Object> first = ((List<Map<String, Object>>) ok(get("/backNodes?processInstanceId=" + procInstId))).get(0);
        ok(call(HttpMethod.POST, "/back", map("processInstanceId", procInstId, "targetActInsId", first.get("actId"), "comment", "退回提交人"), WANG));
        assertThat(status(procInstId)).isEqualTo("REJECTED");
        Map<String, Object> info = ok(post("/currentTaskInfo?procInstId=" + procInstId, null));
        assertThat(info).containsEntry("taskDefKey", "createrSubmit").containsEntry("backMessage", "退回提交人");
        // Completing the submit task resubmits the instance and restores APPROVING.
        ok(post("/complete", map("taskId", currentTaskId(procInstId))));
        assertThat(status(procInstId)).isEqualTo("APPROVING");
        // 驳回意见只给停在提交人节点的流程，与另有流程停在那里无关
        String other = start(key, uniqueKey());
        ok(post("/withdraw", map("processInstanceId", other, "targetTaskDefKey", "createrSubmit")));
        assertThat((Map<String, Object>) ok(post("/currentTaskInfo?procInstId=" + procInstId, null))).containsEntry("backMessage", null);
    }

    @Test
    void withdrawToTheFirstNode() {
        String procInstId = start(key, uniqueKey());
        // A withdraw without targetTaskDefKey is refused.
        assertThat(failure(post("/withdraw", map("processInstanceId", procInstId)))).isEqualTo("撤回节点不能为空");
        ok(post("/withdraw", map("processInstanceId", procInstId, "targetTaskDefKey", "createrSubmit", "comment", "撤回")));
        assertThat(taskKey(procInstId)).isEqualTo("createrSubmit");
        // Withdrawing to the first node sets NOTSUBMIT rather than REJECTED.
        assertThat(status(procInstId)).isEqualTo("NOTSUBMIT");
    }

    @Test
    void delegateTransferAndChangeTheAssignee() {
        String procInstId = start(key, uniqueKey());
        String taskId = currentTaskId(procInstId);
        // WANG cannot transfer his task to himself.
        assertThat(failure(call(HttpMethod.POST, "/transfer", map("taskId", taskId, "transferUserId", WANG), WANG))).isEqualTo("转办人不是自己");

        // WANG transfers to ZHAO, ZHAO delegates to LI (DELEGATION_ becomes PENDING), and ZHANG
        // then sets WANG directly. Each step writes its own comment type, in this order.
        ok(call(HttpMethod.POST, "/transfer", map("taskId", taskId, "transferUserId", ZHAO, "comment", "转给赵六"), WANG));
        assertThat(assignee(procInstId)).isEqualTo(ZHAO);
        ok(call(HttpMethod.POST, "/delegation", map("taskId", taskId, "delegationUserId", LI), ZHAO));
        assertThat(assignee(procInstId)).isEqualTo(LI);
        assertThat(jdbc.queryForObject("select DELEGATION_ from ACT_RU_TASK where ID_=?", String.class, taskId)).isEqualTo("PENDING");
        ok(post("/changeTaskAssigness", map("taskId", taskId, "newTaskAssigness", WANG)));
        assertThat(assignee(procInstId)).isEqualTo(WANG);
        assertThat(jdbc.queryForList("select type from wf_comment where procInstId=? order by id", String.class, procInstId))
                .containsExactly("SUBMIT", "TRANSFER", "DELEGATION", "CHANGE_TASK_ASSIGNESS");
    }

    @Test
    void invalidAndInterruptEndTheInstance() {
        String invalid = start(key, uniqueKey());
        // Invalidating ends the instance, and no execution rows remain.
        ok(post("/invalid", map("processInstanceId", invalid, "comment", "作废")));
        assertThat(status(invalid)).isEqualTo("INVALID");
        assertThat(jdbc.queryForObject("select count(1) from ACT_RU_EXECUTION where PROC_INST_ID_=?", Long.class, invalid)).isZero();

        String interrupted = start(key, uniqueKey());
        // After an interrupt, invalid is refused because the instance has already been handled.
        ok(post("/interruptProcessInstance", map("processInstanceId", interrupted, "comment", "中断")));
        assertThat(status(interrupted)).isEqualTo("INTERRUPT");
        assertThat(failure(post("/invalid", map("processInstanceId", interrupted)))).isEqualTo("流程实例(id:" + interrupted + ")不存在或已经处理完");
    }

    @Test
    void addSignIsNotImplemented() {
        assertThat(failure(post("/addSign", map("taskId", "any")))).isEqualTo("未实现");
    }
}
