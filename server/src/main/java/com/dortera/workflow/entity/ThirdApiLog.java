/*
 * Persistent log entry, mapped to the wf_third_api_log table, for a call to the API at apiUrl made
 * for a task, holding its request, description, status and log content; Lombok generates the
 * accessors, a builder and both constructors.
 */
package com.dortera.workflow.entity;

import com.dortera.commons.annotations.Table;
import com.dortera.commons.db.BaseEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Because callSuper is true, the inherited BaseEntity fields take part in equality, hashing and
 * the string form.
 */
@Table(name = "wf_third_api_log")
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ThirdApiLog extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 8396463592821884245L;

    /**
     * 地址
     */
    private String apiUrl;
    
    /**
     * 任务id
     */
    private String taskId;
    
    /**
     * 日志描述
     */
    private String apiDesc;
    
    /**
     * 请求参数
     */
    private String apiReq;
    
    /**
     * 日志状态
     */
    private Integer apiStatus;
    
    /**
     * 日志内容
     */
    private String logContent;
    
    /**
     * 创建时间
     */
    private LocalDateTime createTime;
    
    /**
     * 是否删除
     */
    private Integer deleteFlag; 
}
