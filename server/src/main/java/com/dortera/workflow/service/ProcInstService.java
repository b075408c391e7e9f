/*
 * Passes process-instance list, status lookup and status update straight through to ProcInstDao,
 * adding no checks of its own.
 */
package com.dortera.workflow.service;

import com.dortera.workflow.controller.ProcInstQuery;
import com.dortera.workflow.dao.ProcInstDao;
import com.dortera.workflow.domain.ProcInstVo;
import com.dortera.workflow.enums.ProcInstStatus;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 流程实例
 */
@Service
@RequiredArgsConstructor
public class ProcInstService {

    private final ProcInstDao procInstDao;

    public List<ProcInstVo> queryList(ProcInstQuery query) {
        return procInstDao.queryList(query);
    }

    public ProcInstStatus queryStatus(String procInstId) {
        return procInstDao.queryStatus(procInstId);
    }

    /**
     * The new status is written without reading the old one, so any rule about allowed transitions
     * has to be enforced by the caller.
     */
    public void updateStatus(String procInstId, ProcInstStatus status) {
        procInstDao.updateStatus(procInstId, status);
    }
}
