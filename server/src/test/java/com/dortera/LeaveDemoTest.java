/*
 * Runs the leave demo from start to finish. It saves a draft and a submitted request, checks that
 * submitting started a process and who the candidates are, then approves the process so the leave
 * ends APPROVED. After that it exercises approve, owner-only delete and longTime on the draft. The
 * definition is deployed under the key HUI_QIAN, the key the submitted leave's process is expected
 * to use.
 */
package com.dortera;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 请假demo：提交即发起流程，审批通过后请假单为 APPROVED，及回调 WorkflowCallBack 的指定处理人与状态通知
 */
class LeaveDemoTest extends ServerTestSupport {

    @Test
    void leaveSubmittedAndApprovedEndsApproved() {
        deploy("HUI_QIAN");
        long draft = ((Number) ok(post("/demo/leave", map("days", 1, "reason", "草稿")))).longValue();
        // submit true starts the process immediately. The draft, posted without submit, only gets
        // one when approve is called on it below.
        long leaveId = ((Number) ok(post("/demo/leave", map("days", 3, "reason", "事假", "submit", true)))).longValue();

        List<Map<String, Object>> leaves = ok(get("/demo/leave"));
        // The list may hold other leaves, such as the draft, so the submitted one is picked out by
        // matching its id.
        Map<String, Object> submitted = leaves.stream().filter(l -> ((Number) l.get("id")).longValue() == leaveId).findFirst().orElseThrow();
        assertThat(submitted).containsEntry("status", "APPROVING").containsEntry("currentTaskNames", "部门审批");
        String procInstId = (String) submitted.get("procInstId");
        // 会签人来自demo的流程变量，另加申请人的上级（回调 taskAssignee）
        assertThat(jdbc.queryForList("select l.USER_ID_ from ACT_RU_IDENTITYLINK l join ACT_RU_TASK t on l.TASK_ID_=t.ID_"
                + " where t.PROC_INST_ID_=? and l.TYPE_='candidate'", String.class, procInstId)).containsExactlyInAnyOrder(ZHANG, LI);

        // 李四也是人事审批的会签人，通过部门审批后人事审批自动完成
        ok(call(HttpMethod.POST, "/complete", map("taskId", currentTaskId(procInstId)), LI));
        Map<String, Object> leave = ok(get("/demo/leave/" + leaveId));
        assertThat(leave).containsEntry("appr_status", "APPROVED").containsEntry("appr_proc_inst_id", procInstId);

        // Calling approve on the draft starts its process and moves it to APPROVING.
        ok(post("/demo/leave/approve/" + draft, null));
        assertThat((Map<String, Object>) ok(get("/demo/leave/" + draft))).containsEntry("appr_status", "APPROVING");
        // The draft was created by ZHANG through post, so WANG's delete is refused and ZHANG's
        // succeeds.
        assertThat(failure(call(HttpMethod.DELETE, "/demo/leave?ids=" + draft, null, WANG))).isEqualTo("只能删除自己的请假单");
        ok(call(HttpMethod.DELETE, "/demo/leave?ids=" + draft, null, ZHANG));
        assertThat(jdbc.queryForObject("select count(1) from wf_demo_leave where id=?", Long.class, draft)).isZero();
        assertThat((String) ok(get("/demo/leave/longTime?i=0"))).isEqualTo("错误内容");
    }
}
