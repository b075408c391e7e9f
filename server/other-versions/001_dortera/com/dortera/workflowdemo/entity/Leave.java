/*
 * Entity for the wf_demo_leave table, holding the leave request and its approval columns. The
 * underscore field names, such as appr_status, are the column names that LeaveDao selects and
 * updates.
 */
package com.dortera.workflowdemo.entity;

import com.dortera.commons.annotations.SqlIgnore;
import com.dortera.commons.annotations.Table;
import com.dortera.commons.db.BaseEntity;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Table(name = "wf_demo_leave")
@Data
@ToString(callSuper = true)
public class Leave extends BaseEntity {
    //流程业务实体
    private long days;
    private String reason;
    private Long createUserId;

    //审批相关
    private String appr_proc_inst_id;//流程id
    /**
     * Set to the name of ProcInstStatus.APPROVED by LeaveDao.apprComplete.
     */
    private String appr_status;//流程状态
    private Date appr_time;//审批时间
    private Long appr_create_user_id;//申请人
    private Long appr_user_id;//审批人
    private String appr_comment;//审批意见

    //VO字段
    @SqlIgnore
    private boolean submit;
}
