/*
 * Deletes process categories in one transaction and refuses the whole batch when any of them still
 * has process definitions.
 */
package com.dortera.workflow.service;

import com.dortera.workflow.dao.CategoryDao;
import com.dortera.workflow.exception.WorkflowException;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程类别
 */
@Service
@RequiredArgsConstructor
public class CategoryService {

    private final CategoryDao categoryDao;

    /**
     * 删除流程类别，类别下还有流程定义时不能删除
     */
    @Transactional
    public void deleteByIds(List<Long> ids) {
        // A count above zero throws before deleteByIds runs, so no id in the list is removed even
        // if only one category is in use.
        if (categoryDao.queryProcDefCount(ids) > 0) {
            throw new WorkflowException("流程类别下存在流程定义,不能删除");
        }
        categoryDao.deleteByIds(ids);
    }
}
