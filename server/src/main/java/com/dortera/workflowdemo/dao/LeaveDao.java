/*
 * Reads and updates leave requests. queryList left-joins each leave row to its workflow process
 * instance so the instance status comes back with the leave, with the filter SQL and its bound
 * values both taken from the query's Where. apprComplete marks one leave approved, given its id as
 * a string business key.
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
        String sql = "select  " +
                "  l.id, " +
                "  l.days, " +
                "  l.reason, " +
                "  l.createUserId, " +
                "  l.appr_proc_inst_id procInstId, " +
                "  pi.status status " +
                "from  wf_demo_leave l left join wf_procInst pi on pi.procInstId=l.appr_proc_inst_id " +
                "where " + where.getSql();
        // The Where values are bound positionally, so their order must match the placeholders in
        // where.getSql(). The aliases procInstId and status let BeanPropertyRowMapper fill those
        // LeaveVo properties, and the left join keeps leaves with no process instance, whose
        // status comes back null.
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(LeaveVo.class), where.getValues().toArray());
    }


    /**
     * 流程审批完成后，将对应请假单的审批状态置为审批通过
     */
    public void apprComplete(String businessKey) {
        // The business key is the leave id as a decimal string, which is how LeaveService passes
        // it to startProcess; a non-numeric key makes Long.parseLong throw NumberFormatException.
        Leave entity = queryById(Long.parseLong(businessKey));
        entity.setAppr_status(ProcInstStatus.APPROVED.name());
        // Only the appr_status column is written, so the other columns keep their stored values.
        updateById(entity, CollectionUtil.newArrayList("appr_status"));
    }
}
