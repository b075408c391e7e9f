/*
 * Writes one row per third-party API call into wf_third_api_log, filling the named placeholders
 * from the entity's camelCase properties.
 */
package com.dortera.workflow.dao;

import cn.hutool.core.bean.BeanUtil;

import com.dortera.workflow.entity.ThirdApiLog;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@RequiredArgsConstructor
@Repository
@Slf4j
public class ThirdApiLogDao {

    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public void save(ThirdApiLog entity){
        String sql = "insert into wf_third_api_log (task_id,api_url,api_desc,api_req,api_status,log_content) values (:taskId,:apiUrl,:apiDesc,:apiReq,:apiStatus,:logContent)";

        // 空字段也放入参数(写入 null), 如认证失败时没有请求参数, 日志照样保存
        try {
            // Any exception from the insert is caught here, so a failed log write never reaches
            // the caller.
            namedParameterJdbcTemplate.update(sql,BeanUtil.beanToMap(entity,false,false));
        }catch (Exception e){
            // Only the exception message is logged, without the stack trace.
            log.error("新增调用日志失败,{}",e.getMessage());
        }

    }

}
