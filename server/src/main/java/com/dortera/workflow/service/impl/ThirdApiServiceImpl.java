package com.dortera.workflow.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.http.ContentType;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortera.commons.enums.ApiCode;
import com.dortera.commons.enums.ThirdApiEnum;
import com.dortera.commons.utils.RedisUtil;
import com.dortera.workflow.config.SnowflakeUtil;
import com.dortera.workflow.dao.SyncTaskDao;
import com.dortera.workflow.dao.ThirdApiLogDao;
import com.dortera.workflow.domain.SingleTodoReq;
import com.dortera.workflow.domain.UpdateTodoReq;
import com.dortera.workflow.entity.SyncTask;
import com.dortera.workflow.entity.ThirdApiLog;
import com.dortera.workflow.service.ThirdApiService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/** thirdPartyApiServiceImpl */
@Service
public class ThirdApiServiceImpl implements ThirdApiService {

  private static final Logger log = LoggerFactory.getLogger(ThirdApiServiceImpl.class);

  private static final String TOKEN = "token";
  /**
   * Redis key for the cached OA token, written by authorize and read by getToken.
   */
  private static final String THIRDHTTP_TOKEN_KEY = "thirdhttp_token_key";
  private static final String MULTIPLE_KEY = "pendingList";
  private static final String AUTHORIZE_ID = "id";
  private static final String OA_USERNAME = "userName";
  private static final String OA_PASSWORD = "password";

  @Autowired private StringRedisTemplate stringRedisTemplate;
  @Autowired private ThirdApiLogDao logDao;
  @Autowired private SyncTaskDao taskDao;
  @Value("${thirdhttp.username}")
  private String username;

  @Value("${thirdhttp.password}")
  private String password;

  @Value("${thirdhttp.url}")
  private String baseUrl;

  @Autowired private SnowflakeUtil snowflakeUtil;

  /**
   * 认证
   *
   * @return token
   */
  public String authorize() {

    // Returned unchanged when authentication fails or throws, and then sent as the token header.
    String token = "";
    // Auth calls have no workflow task, so the log uses task id 0.
    ThirdApiLog apiLog =
        ThirdApiLog.builder()
            .taskId("0")
            .apiUrl(ThirdApiEnum.OA_AUTHORIZE.getApiUrl())
            .apiDesc(ThirdApiEnum.OA_AUTHORIZE.getApiDesc())
            .build();
    try {
      JSONObject params = new JSONObject();
      params.set(OA_USERNAME, username);
      params.set(OA_PASSWORD, password);
      HttpRequest post = HttpUtil.createPost(baseUrl + ThirdApiEnum.OA_AUTHORIZE.getApiUrl());
      post.contentType(ContentType.JSON.getValue());
      post.body(params.toString());
      HttpResponse httpResponse = post.execute();
      String response = httpResponse.body();
      // Only the HTTP status is checked here; the token is the id field of the body.
      if (ApiCode.SUCCESS.getCode() == httpResponse.getStatus()) {
        JSONObject jsonObject = JSONUtil.parseObj(response);
        apiLog.setApiStatus(0);
        token = jsonObject.getStr(AUTHORIZE_ID);
        RedisUtil redisUtil = new RedisUtil();
        redisUtil.setRedisTemplate(stringRedisTemplate);
        // Until this expires, getToken reuses the token without calling the auth endpoint.
        redisUtil.setEx(THIRDHTTP_TOKEN_KEY, token, 15, TimeUnit.MINUTES);
        // 日志中不记录密码
        JSONObject logParams = new JSONObject();
        logParams.set(OA_USERNAME, username);
        apiLog.setApiReq(logParams.toString());
        apiLog.setLogContent(response);
      } else {
        // On failure no request body is logged.
        apiLog.setApiStatus(1);
        apiLog.setLogContent(response);
      }
    } catch (Exception e) {
      log.error("三方系统认证异常,{}", e.getMessage());
      apiLog.setApiStatus(1);
      apiLog.setLogContent(e.getMessage());
    } finally {
      // Runs on success, failure and exception alike.
      logDao.save(apiLog);
    }
    return token;
  }

  @Override
  @Async("threadPoolTaskExecutor")
  public void sendTodoTask2ThirdApi(SingleTodoReq req) {
    // The OA side gets a snowflake id instead of the workflow task id. The workflow id stays in
    // the log and the SyncTask row, which links the two for later updates.
    String syncId = snowflakeUtil.snowflakeId();
    String taskId = req.getTaskId();
    req.setTaskId(syncId);
    Integer status = send2ThirdApi(ThirdApiEnum.OA_SINGLE_TODO, JSONUtil.toJsonStr(req), taskId);
    SyncTask task = new SyncTask();
    task.setTaskId(taskId);
    task.setSyncId(Long.parseLong(syncId));
    task.setApiUrl(ThirdApiEnum.OA_SINGLE_TODO.getApiUrl());
    // Serialized after the swap, so the stored body is exactly what was sent, and the retry
    // resends it unchanged.
    task.setApiReq(JSONUtil.toJsonStr(req));
    task.setSyncStatus(status);
    taskDao.save(task);
  }

  @Override
  public Integer send2ThirdApi(ThirdApiEnum apiEnum, String req, String taskId) {

    ThirdApiLog apiLog =
        ThirdApiLog.builder()
            .taskId(taskId)
            .apiUrl(apiEnum.getApiUrl())
            .apiDesc(apiEnum.getApiDesc())
            .build();

    try {
      HttpResponse httpResponse = doPostRequest(apiEnum, req);
      String response = httpResponse.body();
      // On success status, the body's success flag picks 0 or 1. A body without that flag, or one
      // that is not JSON, throws and ends in the catch as 1.
      if (ApiCode.SUCCESS.getCode() == httpResponse.getStatus()) {
        JSONObject jsonObject = JSONUtil.parseObj(response);
        apiLog.setApiStatus(jsonObject.getBool("success") ? 0 : 1);
        apiLog.setApiReq(req);
        apiLog.setLogContent(response);
      } else {
        apiLog.setApiStatus(1);
        apiLog.setApiReq(req);
        apiLog.setLogContent(response);
      }
    } catch (Exception e) {
      log.error("三方系统推送待办信息异常-{},{}", apiEnum.getApiDesc(), e.getMessage());
      apiLog.setApiStatus(1);
      apiLog.setApiReq(req);
      apiLog.setLogContent(e.getMessage());
    } finally {
      logDao.save(apiLog);
    }
    // Every path above sets the status, so this is 0 or 1.
    return apiLog.getApiStatus();
  }

  @Override
  @Async("threadPoolTaskExecutor")
  public void sendMultipleTodoTask2ThirdApi(List<SingleTodoReq> list) {
    // Bulk sends log task id 0 and store no SyncTask row, so the retry never resends them.
    JSONObject req = new JSONObject().putOpt(MULTIPLE_KEY, list);
    send2ThirdApi(ThirdApiEnum.OA_MULTIPLE_TODO, JSONUtil.toJsonStr(req), "0");
  }

  @Override
  @Async("threadPoolTaskExecutor")
  public void updateTodoTask(UpdateTodoReq req) {
    // Saved first because req.setTaskId below overwrites the field on each pass.
    String taskId = req.getTaskId();
    // One update goes out per stored OA id; two ids give two calls and two new SyncTask rows, and
    // none sends nothing.
    List<String> syncIdList = taskDao.getSyncIdByTaskId(req.getTaskId());
    if (CollUtil.isNotEmpty(syncIdList)) {
      syncIdList.forEach(
          syncId -> {
            req.setTaskId(syncId);
            Integer status = send2ThirdApi(ThirdApiEnum.OA_UPDATE_TODO, JSONUtil.toJsonStr(req), taskId);
            SyncTask task = new SyncTask();
            task.setTaskId(taskId);
            task.setSyncId(Long.parseLong(syncId));
            task.setApiUrl(ThirdApiEnum.OA_UPDATE_TODO.getApiUrl());
            task.setApiReq(JSONUtil.toJsonStr(req));
            task.setSyncStatus(status);
            taskDao.save(task);
          });
    }
  }

  private HttpResponse doPostRequest(ThirdApiEnum apiEnum, String req) {
    HttpRequest post = HttpUtil.createPost(baseUrl + apiEnum.getApiUrl());
    post.header(TOKEN, getToken());
    post.contentType(ContentType.JSON.getValue());
    post.body(req);
    return post.execute();
  }

  private String getToken() {
    RedisUtil redisUtil = new RedisUtil();
    redisUtil.setRedisTemplate(stringRedisTemplate);
    // A cached token is reused; otherwise authorize fetches and caches a new one.
    if (redisUtil.hasKey(THIRDHTTP_TOKEN_KEY)) {
      return redisUtil.get(THIRDHTTP_TOKEN_KEY);
    } else {
      return authorize();
    }
  }
}
