package com.dortera.workflow.service;

import com.dortera.commons.enums.ThirdApiEnum;
import com.dortera.workflow.domain.SingleTodoReq;
import com.dortera.workflow.domain.UpdateTodoReq;

import java.util.List;

/** thirdPartyApiService */
public interface ThirdApiService {

  // 同步待办任务到OA系统
  void sendTodoTask2ThirdApi(SingleTodoReq req);

  void sendMultipleTodoTask2ThirdApi(List<SingleTodoReq> list);

  void updateTodoTask(UpdateTodoReq req);

  /**
   * Returns the status the caller stores; the implementation gives 0 for success and 1 for
   * failure.
   */
  Integer send2ThirdApi(ThirdApiEnum apiEnum, String req, String taskId);
}
