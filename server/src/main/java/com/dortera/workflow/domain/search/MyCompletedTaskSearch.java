package com.dortera.workflow.domain.search;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 我的已办任务（列与待办任务相同）
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MyCompletedTaskSearch extends MyTodoTaskSearch {
}
