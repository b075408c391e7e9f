package com.dortera.workflow.job;

import com.dortera.workflow.service.SyncTaskService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

//定时任务每十分钟同步一次
@Component
public class SyncDataJob {

  @Autowired private SyncTaskService service;

  /**
   * Fires at second 0 of every tenth minute (:00, :10, :20 ...) to resend failed pushes.
   */
  @Scheduled(cron = "0 */10 * * * ?")
  public void syncDataTask() {
    service.retrySyncDataTask();
  }
}
