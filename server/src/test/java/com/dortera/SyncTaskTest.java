package com.dortera;

import com.dortera.stubs.oa.OaStandIn;
import com.dortera.workflow.dao.TaskInstDao;
import com.dortera.workflow.domain.SingleTodoReq;
import com.dortera.workflow.service.SyncTaskService;
import com.dortera.workflow.service.ThirdApiService;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 待办推送到 OA 系统（替身）：历史待办同步、失败重推
 */
class SyncTaskTest extends ServerTestSupport {

    private static final String TOKEN = "/seeyon/rest/token", RECEIVE = "/seeyon/rest/thirdpartyPending/receive";

    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private TaskInstDao taskInstDao;
    @Autowired
    private SyncTaskService syncTaskService;
    @Autowired
    private ThirdApiService thirdApiService;
    @Value("${thirdhttp.url}")
    private String oaUrl;

    private OaStandIn oa;

    @BeforeEach
    void startOa() throws Exception {
        oa = OaStandIn.start(URI.create(oaUrl).getPort());
    }

    @AfterEach
    void stopOa() {
        oa.stop();
    }

    @Test
    void historySyncPushesEveryOpenTodoOnceAfterATokenAndIsThenRefused() {
        String key = uniqueKey();
        deploy(key);
        String taskId = currentTaskId(start(key, uniqueKey()));
        redis.delete(List.of("SYNC_HISTORY_TODO_TASK", "thirdhttp_token_key"));
        // The highest ids before the run bound later queries to rows this run writes; coalesce
        // gives 0 on an empty table.
        long lastLog = jdbc.queryForObject("select coalesce(max(id),0) from wf_third_api_log", Long.class);
        long lastSync = jdbc.queryForObject("select coalesce(max(id),0) from wf_sync_task", Long.class);
        // One expected entry per assignee: a task t1 with assignees "a,b" gives t1_a and t1_b;
        // tasks without assignees are skipped.
        List<String> todos = taskInstDao.queryTodoTask().stream().filter(t -> t.getTaskAssignees() != null)
                .flatMap(t -> Stream.of(t.getTaskAssignees().split(",")).map(u -> t.getTaskId() + "_" + u)).collect(Collectors.toList());
        assertThat(todos).contains(taskId + "_" + WANG);

        ok(post("/syncTask/syncHistoryTodoTask", null));
        String rows = "from wf_sync_task where id>? and sync_status=0";
        // Rows may appear after the request returns, so this polls until every expected entry has
        // a row with sync_status 0.
        await(() -> jdbc.queryForList("select task_id " + rows, String.class, lastSync).containsAll(todos));
        List<String> bodies = received(RECEIVE).stream().map(p -> (String) p.get("body")).collect(Collectors.toList());
        assertThat(jdbc.queryForList("select sync_id " + rows, String.class, lastSync))
                .allSatisfy(syncId -> assertThat(bodies).anySatisfy(b -> assertThat(b).contains("\"taskId\":\"" + syncId + "\"")));
        assertThat(received(RECEIVE)).allSatisfy(p -> assertThat(p.get("tokenIssued")).isEqualTo(true));
        assertThat(oa.received().get(0).get("path")).isEqualTo(TOKEN);
        String token = redis.opsForValue().get("thirdhttp_token_key");
        assertThat(received(TOKEN)).anySatisfy(t -> assertThat((String) t.get("answer")).contains("\"id\":\"" + token + "\""));
        // Each successful push is logged once with api_status 0, so the count equals the number of
        // pushed bodies.
        assertThat(jdbc.queryForObject("select count(1) from wf_third_api_log where id>? and api_url=? and api_status=0", Long.class, lastLog, RECEIVE))
                .isEqualTo(bodies.size());

        assertThat(failure(post("/syncTask/syncHistoryTodoTask", null))).isEqualTo("已经同步过历史代码信息");
    }

    @Test
    void aFailedPushIsCountedAndResentByTheJob() throws Exception {
        // With nothing listening, the push fails and is stored with sync_status 1.
        oa.stop();
        String taskId = uniqueKey();
        thirdApiService.sendTodoTask2ThirdApi(SingleTodoReq.builder().taskId(taskId).title("T").build());
        await(() -> jdbc.queryForObject("select count(1) from wf_sync_task where task_id=? and sync_status=1", Long.class, taskId) == 1);

        syncTaskService.retrySyncDataTask();
        // One failed retry leaves sync_count at 1.
        assertThat(jdbc.queryForObject("select sync_count from wf_sync_task where task_id=?", Integer.class, taskId)).isEqualTo(1);

        // A stopped HttpServer cannot be started again, so a new instance takes the same port; the
        // field is replaced so the after-each step stops this one.
        oa = OaStandIn.start(URI.create(oaUrl).getPort());
        syncTaskService.retrySyncDataTask();
        // The successful retry sets the status to 0 and leaves sync_count at 1.
        assertThat(jdbc.queryForMap("select sync_status, sync_count from wf_sync_task where task_id=?", taskId))
                .containsEntry("sync_status", 0).containsEntry("sync_count", 1);
        assertThat(received(RECEIVE)).anySatisfy(p -> assertThat((String) p.get("body")).contains("\"title\":\"T\""));
    }

    private List<Map<String, Object>> received(String path) {
        return oa.received().stream().filter(r -> path.equals(r.get("path"))).collect(Collectors.toList());
    }

    private static void await(BooleanSupplier condition) {
        // Polls at most 100 times, 200 ms apart (about 20 seconds). An interrupt is re-flagged and
        // polling goes on. The final assertion turns a timeout into a test failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }
}
