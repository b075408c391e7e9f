/*
 * Leave request entity stored in table wf_demo_leave, holding the request itself (days, reason,
 * creator) and the approval fields that LeaveService fills in when it starts a workflow process.
 */
package com.dortera.workflowdemo.entity;

import com.dortera.commons.annotations.SqlIgnore;
import com.dortera.commons.annotations.Table;
import com.dortera.commons.db.BaseEntity;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Table(name = "wf_demo_leave")
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Leave extends BaseEntity {


    private long days;
    private String reason;
    private Long createUserId;


    /**
     * Id of the process instance started for this leave; it is also the join key in
     * LeaveDao.queryList.
     */
    private String appr_proc_inst_id;
    //NOTSUBMIT 未提交 APPROVING 待审批  APPROVED 审批通过
    private String appr_status;
    private Date appr_time;
    private Long appr_create_user_id;
    private Long appr_user_id;
    private String appr_comment;


    @SqlIgnore
    private boolean submit;
}
