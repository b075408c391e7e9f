/*
 * Manages process definitions, with each write in a transaction. save checks the key with the DAO
 * and then either inserts or partially updates, deleteByIds refuses deployed definitions, and
 * saveXml writes only the xml column.
 */
package com.dortera.workflow.service;

import cn.hutool.core.collection.CollUtil;

import com.dortera.commons.enums.DBType;
import com.dortera.commons.utils.SpringUtils;
import com.dortera.workflow.dao.ProcDefDao;
import com.dortera.workflow.entity.ProcDef;
import com.dortera.workflow.enums.ProcDefStatus;
import com.dortera.workflow.exception.WorkflowException;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程定义
 */
@Service
@RequiredArgsConstructor
public class ProcDefService {

    private final ProcDefDao procDefDao;

    /**
     * 保存流程定义，流程定义KEY在租户内不能重复
     */
    @Transactional
    public long save(ProcDef entity) {
        if (procDefDao.exist(entity.getId(), "key", entity.getKey())) {
            throw new WorkflowException("流程定义KEY(" + entity.getKey() + ")已存在");
        }
        // A null id means a new record: it starts in DESIGN state and the whole entity is
        // inserted.
        if (entity.getId() == null) {
            entity.setState(ProcDefStatus.DESIGN);
            return procDefDao.save(entity);
        }
        // Only these four columns are updated, so state and xml keep their stored values. On MySQL
        // the key column is quoted with backticks because KEY is a reserved word there.
        return procDefDao.save(entity, CollUtil.newArrayList("categoryId", "name", SpringUtils.getDBType().equals(DBType.MySQL) ? "`key`" : "key", "appPrefixUrl"));
    }

    /**
     * 删除流程定义，已部署的流程定义不能删除
     */
    @Transactional
    public void deleteByIds(List<Long> ids) {
        if (procDefDao.isDeploy(ids)) {
            throw new WorkflowException("流程定义已部署,不能删除");
        }
        procDefDao.deleteByIds(ids);
    }

    /**
     * 保存流程图xml
     */
    @Transactional
    public long saveXml(ProcDef entity) {
        return procDefDao.save(entity, CollUtil.newArrayList("xml"));
    }
}
