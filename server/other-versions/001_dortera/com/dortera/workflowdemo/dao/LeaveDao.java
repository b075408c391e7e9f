/*
 * Reads and updates leave requests. queryList joins each leave row with its workflow process
 * instance and maps the rows to LeaveVo, filtered by a condition that the query object builds.
 * apprComplete marks a leave approved, given a business key string that holds the leave id.
 */
package com.dortera.workflowdemo.dao;

import cn.hutool.core.collection.CollectionUtil;

import com.dortera.commons.db.BaseDao;
import com.dortera.commons.db.Where;
import com.dortera.workflow.enums.ProcInstStatus;
import com.dortera.workflowdemo.controller.LeaveQuery;
import com.dortera.workflowdemo.entity.Leave;
import com.dortera.workflowdemo.vo.LeaveVo;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
@RequiredArgsConstructor
public class LeaveDao extends BaseDao<Leave> {
    
    private final JdbcTemplate jdbcTemplate;
    
    public List<LeaveVo> queryList(LeaveQuery query) {
        Where where = query.getWhere();
        // The where text is spliced into the SQL while its values are bound as JDBC parameters.
        // The left join keeps leaves that have no process instance, and their status comes back
        // null.
        String sql = "select  " +
                "  l.days, " +
                "  l.reason, " +
                "  l.createUserId, " +
                "  l.appr_proc_inst_id procInstId, " +
                "  pi.status status" +
                " from " +
                " wf_demo_leave l" +
                " left join wf_procInst pi on pi.procInstId=l.appr_proc_inst_id" +
                " where " + where.getSql();
        // The aliases procInstId and status match LeaveVo property names, so BeanPropertyRowMapper
        // can fill them.
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(LeaveVo.class), where.getValues().toArray());
    }

    public void apprComplete(String businessKey) {
        // Long.parseLong throws NumberFormatException for a non-numeric key.
        Leave entity = queryById(Long.parseLong(businessKey));
        entity.setAppr_status(ProcInstStatus.APPROVED.name());
        // Passes only appr_status as the column list to update.
        updateById(entity, CollectionUtil.newArrayList("appr_status"));
    }

}
