/*
 * Registers a Spring repository bean for TaskNodeConfigVariableCondition whose data access is
 * inherited entirely from BaseDao.
 */
package com.dortera.workflow.dao;

import com.dortera.commons.db.BaseDao;
import com.dortera.workflow.entity.TaskNodeConfigVariableCondition;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class TaskNodeConfigVariableConditionDao extends BaseDao<TaskNodeConfigVariableCondition> {
}
