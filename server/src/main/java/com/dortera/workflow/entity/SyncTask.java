/*
 * Persistent record, mapped to the wf_sync_task table, of an API call for a task: its URL and
 * request body, plus a sync status and a sync count; Lombok generates the accessors, a builder and
 * both constructors.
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
 * With callSuper = true, equals, hashCode and toString also cover the fields inherited from
 * BaseEntity.
 */
@Table(name = "wf_sync_task")
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SyncTask extends BaseEntity implements Serializable {

    private static final long serialVersionUID = -1066057667985543176L;

    /**
     * 地址
     */
    private String apiUrl;

    /**
     * 请求参数
     */
    private String apiReq;

    /**
     * 任务id
     */
    private String taskId;

    private Long syncId;

    /**
     * 同步状态
     */
    private Integer syncStatus;

    /**
     * 同步次数
     */
    private Integer syncCount;

    /**
     * 创建时间
     */
    private LocalDateTime createTime;

    /**
     * 是否删除
     */
    private Integer deleteFlag;
}
