/*
 * Stores and tracks outbound API sync tasks in wf_sync_task. save inserts a task row, and list
 * returns rows with sync_status 1 and sync_count below 3. updateStatus sets the given ids to
 * status 0 and updateSyncCount adds one to their count, so a row leaves list once its status is 0
 * or its count reaches 3. getSyncIdByTaskId returns every sync_id stored for a provider task id.
 */
package com.dortera.workflow.dao;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.dortera.commons.db.BaseEntity;
import com.dortera.workflow.entity.SyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@RequiredArgsConstructor
@Repository
@Slf4j
public class SyncTaskDao {

    private final JdbcTemplate jdbcTemplate;

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * 查询待同步且同步次数少于3次的任务，无结果时返回null
     */
    public List<SyncTask> list(){

        // Example: a row tried twice has sync_count 2 and is still returned; after one more
        // increment it is 3 and is excluded.
        String sql = "select * from wf_sync_task where sync_status = 1 and sync_count < 3";

        List<Map<String, Object>> maps = namedParameterJdbcTemplate.queryForList(sql, new HashMap<>());

        // An empty result gives null, not an empty list, so callers must null-check before
        // iterating.
        if(CollUtil.isEmpty(maps)){
            return null;
        }

        // Column keys are not converted to camelCase, and null column values leave the bean field
        // at its default.
        return maps.stream().map(e -> BeanUtil.mapToBean(e, SyncTask.class, false, CopyOptions.create().ignoreNullValue())).collect(Collectors.toList());
    }

    public void updateStatus(List<SyncTask> list) {

        // Ids are comma-joined and inlined into the IN clause, e.g. ids 4 and 9 give "in (4,9)";
        // the parameter map is empty because the SQL has no named placeholders.
        String param = StrUtil.join(",",list.stream().map(BaseEntity::getId).collect(Collectors.toList()));
        String sql = "update wf_sync_task set sync_status = 0 where id in ("+param+")";
        namedParameterJdbcTemplate.update(sql, new HashMap<>());
    }

    public void save(SyncTask task){
        // sync_count is not in the column list, so new rows take the table's default for it.
        String sql = "insert into wf_sync_task(task_id,api_url,api_req,sync_status,sync_id) values(:taskId,:apiUrl,:apiReq,:syncStatus,:syncId)";

        // Null fields stay in the map and are written as null; keys stay camelCase to match the
        // placeholders.
        Map<String, Object> params = BeanUtil.beanToMap(task,false, false);
        namedParameterJdbcTemplate.update(sql, params);
    }

    public void updateSyncCount(List<SyncTask> list) {

        // Builds the same inlined id list as updateStatus; each matched row's count rises by
        // exactly one.
        String param = StrUtil.join(",",list.stream().map(BaseEntity::getId).collect(Collectors.toList()));
        String sql = "update wf_sync_task set sync_count = sync_count + 1 where id in ("+param+")";
        namedParameterJdbcTemplate.update(sql, new HashMap<>());
    }

    public List<String> getSyncIdByTaskId(String taskId) {
        // The alias gives a single column, which queryForList with String.class requires; no
        // matching rows yields an empty list.
        String sql = "select sync_id syncId from wf_sync_task where task_id = :taskId";

        Map<String, Object> params = new HashMap<>();
        params.put("taskId",taskId);

        return namedParameterJdbcTemplate.queryForList(sql,params,String.class);
    }
}
