package com.dortera.workflow.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.dortera.commons.enums.ProcDefEnum;
import com.dortera.commons.enums.ThirdApiEnum;
import com.dortera.commons.utils.RedisUtil;
import com.dortera.commons.web.Result;
import com.dortera.workflow.dao.SyncTaskDao;
import com.dortera.workflow.dao.TaskInstDao;
import com.dortera.workflow.dao.UserDao;
import com.dortera.workflow.domain.SingleTodoReq;
import com.dortera.workflow.entity.SyncTask;
import com.dortera.workflow.exception.WorkflowException;
import com.dortera.workflow.service.SyncTaskService;
import com.dortera.workflow.service.ThirdApiService;
import com.dortera.workflow.utils.WorkflowUtils;
import com.dortera.workflow.vo.TodoTaskInfoVo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class SyncTaskServiceImpl implements SyncTaskService {

  private static final Logger log = LoggerFactory.getLogger(SyncTaskServiceImpl.class);

  @Autowired private SyncTaskDao dao;
  @Autowired private TaskInstDao taskInstDao;
  @Autowired private StringRedisTemplate stringRedisTemplate;
  /**
   * Redis key whose presence blocks a second history sync; checkRepeat writes it and nothing in
   * this class removes it.
   */
  private static final String SYNC_HISTORY_TODO_TASK = "SYNC_HISTORY_TODO_TASK";
  @Value("${srm.baseUrl}")
  private String baseUrl;

  @Value("${thirdhttp.registerCode}")
  private String registerCode;

  @Autowired private UserDao userDao;
  @Autowired private ThirdApiService thirdApiService;
  // 同步成功
  private static final int SYNC_SUCCESS = 0;
  // 同步失败
  private static final int SYNC_ERROR = 1;

  @Override
  public void retrySyncDataTask() {

    log.info("重新进行推送失败的待办任务,{}", DateUtil.now());

    // Each row carries the API path, serialized body and workflow task id saved when the push was
    // first made.
    List<SyncTask> list = dao.list();
    if (CollUtil.isNotEmpty(list)) {
      list.forEach(
          e -> {
            // The stored path is mapped back to its ThirdApiEnum so the same endpoint is called
            // again. send2ThirdApi is not async, so rows are resent one by one on the scheduler
            // thread; each resend writes a log row but no new sync-task row.
            Integer apiStatus =
                thirdApiService.send2ThirdApi(
                    ThirdApiEnum.getThirdApiEnum(e.getApiUrl()), e.getApiReq(), e.getTaskId());
            // The result is kept on the entity so the streams below can split on it.
            e.setSyncStatus(apiStatus);
          });
      // Rows are partitioned by the returned code; for example, results 0,1,0 give two successes
      // and one error.
      List<SyncTask> successList =
          list.stream()
              .filter(e -> e.getSyncStatus() == SYNC_SUCCESS)
              .collect(Collectors.toList());
      List<SyncTask> errorList =
          list.stream().filter(e -> e.getSyncStatus() == SYNC_ERROR).collect(Collectors.toList());

      // Each batch reaches the DAO only when non-empty, so a run where every push fails calls
      // updateSyncCount alone.
      if (CollUtil.isNotEmpty(successList)) {
        dao.updateStatus(successList);
      }
      if (CollUtil.isNotEmpty(errorList)) {
        dao.updateSyncCount(errorList);
      }
    }
  }

  @Override
  public Result syncHistoryTodoTask() {
    // Runs before any query, so the key is written even if the sync later throws, and a rerun is
    // refused.
    checkRepeat();
    List<TodoTaskInfoVo> todoTask = taskInstDao.queryTodoTask();
    log.info("syncHistoryTodoTask，start:{}", todoTask.size());

    if (CollUtil.isNotEmpty(todoTask)) {
      todoTask.forEach(
          e -> {
            // Tasks without assignees get no request.
            if (StrUtil.isNotEmpty(e.getTaskAssignees())) {
              String[] assigneeIds = StrUtil.splitToArray(e.getTaskAssignees(), ",");
              // Codes are looked up once per task for its assignees only, so the sender code below
              // is found only when the starter is also an assignee.
              List<Map<String, Object>> empCodeRows =
                  userDao.queryEmpCode(Arrays.stream(assigneeIds).collect(Collectors.toList()));
              Map<String, Object> empCodeMap = new HashMap<>();
              if (CollUtil.isNotEmpty(empCodeRows)) {
                // On duplicate user ids the first code wins; with no rows the map stays empty and
                // ids fall back to themselves.
                empCodeMap =
                    empCodeRows.stream()
                        .collect(
                            Collectors.toMap(
                                k -> k.get("userId").toString(),
                                v -> v.get("empCode"),
                                (v1, v2) -> v1));
              }
              // The lambda needs an effectively final reference, and empCodeMap is reassigned
              // above.
              Map<String, Object> finalEmpCodeMap = empCodeMap;
              Arrays.stream(assigneeIds)
                  .forEach(
                      userId -> {
                        SingleTodoReq req = new SingleTodoReq();
                        req.setRegisterCode(registerCode);
                        // The start user id must parse as a long; its name is queried again for
                        // every assignee.
                        String startUserId = StrUtil.toString(e.getStartUserId());
                        String startUserName =
                            userDao.queryName(Long.parseLong(startUserId));
                        // The assignee suffix keeps ids distinct per receiver: task 1001 with
                        // assignees 7,9 gives 1001_7 and 1001_9.
                        req.setTaskId(StrUtil.builder().append(e.getTaskId()).append("_").append(userId).toString());
                        req.setTitle(
                            StrUtil.builder()
                                .append("SRM")
                                .append(" | ")
                                .append(e.getProcInstName())
                                .toString());
                        req.setCreationDate(StrUtil.toString(e.getCreateTime()));
                        // The process key from the definition id selects a ProcDefEnum page path,
                        // giving baseUrl + path + businessKey. The H5 link below is identical.
                        req.setUrl(
                            StrUtil.builder()
                                .append(baseUrl)
                                .append(
                                    ProcDefEnum.getProcDefEnum(
                                            WorkflowUtils.getProcessDefinitionKey(
                                                StrUtil.toString(e.getProcDefId())))
                                        .getUrl())
                                .append(e.getBusinessKey())
                                .toString());
                        req.setH5url(
                            StrUtil.builder()
                                .append(baseUrl)
                                .append(
                                    ProcDefEnum.getProcDefEnum(
                                            WorkflowUtils.getProcessDefinitionKey(
                                                StrUtil.toString(e.getProcDefId())))
                                        .getUrl())
                                .append(e.getBusinessKey())
                                .toString());
                        req.setState("0");
                        req.setClassify("SRM");
                        req.setContent(
                            StrUtil.builder()
                                .append(startUserName)
                                .append("发起了")
                                .append(e.getProcInstName())
                                .toString());
                        req.setSenderName(startUserName);
                        // Sender and receiver use the employee code when known, else the raw user
                        // id.
                        req.setNoneBindingSender(
                            finalEmpCodeMap.containsKey(startUserId)
                                ? StrUtil.toString(finalEmpCodeMap.get(startUserId))
                                : startUserId);
                        req.setNoneBindingReceiver(
                            finalEmpCodeMap.containsKey(userId)
                                ? StrUtil.toString(finalEmpCodeMap.get(userId))
                                : userId);
                        // The call is async, so this returns at once and the Result below can be
                        // returned before the pushes finish.
                        thirdApiService.sendTodoTask2ThirdApi(req);
                      });
            }
          });
    }
    log.info("syncHistoryTodoTask，end");
    return Result.success();
  }

  /**
   * Throws WorkflowException when the key exists, otherwise writes it, so later calls are refused.
   */
  private void checkRepeat() {
    RedisUtil redisUtil = new RedisUtil();
    redisUtil.setRedisTemplate(stringRedisTemplate);
    if (redisUtil.hasKey(SYNC_HISTORY_TODO_TASK)) {
      throw new WorkflowException("已经同步过历史代码信息");
    }
    redisUtil.set(SYNC_HISTORY_TODO_TASK, "1");
  }
}
