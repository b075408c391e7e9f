package com.dortera.workflow.service;

import com.dortera.commons.web.Result;

public interface SyncTaskService {

  /**
   * Resends stored pushes and records each outcome.
   */
  void retrySyncDataTask();

  Result syncHistoryTodoTask();
}
