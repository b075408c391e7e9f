/*
 * Reads and updates process definitions kept in wf_procDef, joined with their wf_category. Paged
 * listing and counting go through BaseDao with the same join and #QUERY_WHERE_SQL# marker. The
 * other methods run SQL directly through the JDBC templates from SpringUtils. These include a
 * cross-check against the engine table ACT_RE_PROCDEF to tell whether definitions are deployed.
 */
package com.dortera.workflow.dao;

import com.dortera.commons.db.BaseDao;
import com.dortera.commons.db.BaseQuery;
import com.dortera.commons.utils.SpringUtils;
import com.dortera.workflow.domain.search.ProcDefSearch;
import com.dortera.workflow.entity.ProcDef;
import com.dortera.workflow.utils.WorkflowUtils;
import com.dortera.workflow.vo.ProcDefVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ProcDefDao extends BaseDao<ProcDef> {

    private static final Logger log = LoggerFactory.getLogger(ProcDefDao.class);

    @Override
    public long queryCount(BaseQuery query) {
        // Uses the same left join as queryList, so the count is taken over the same rows the list
        // pages through.
        String sql = "select count(1) from wf_procDef pd " +
                "left join wf_category c on pd.categoryId=c.id " +
                "where #QUERY_WHERE_SQL#";
        return super.queryCount(sql, query);
    }

    public List<ProcDefSearch> queryList(BaseQuery query) {
        // The left join keeps definitions without a category and gives them a null categoryName.
        String sql = "select " +
                "   pd.id, " +
                "  c.name categoryName, " +
                "  pd.name procDefName, " +
                "  pd.key procDefKey, " +
                "  pd.appPrefixUrl appPrefixUrl, " +
                "  pd.state, " +
                "  pd.supportInvalid " +
                "from wf_procDef pd " +
                " left join wf_category c on pd.categoryId=c.id " +
                " where #QUERY_WHERE_SQL#";
        return super.queryList(sql, query, ProcDefSearch.class);
    }

    /**
     * 根据id 获取 bpmn
     */
    public String queryXmlById(long id) {
        try {
            String sql = "select xml from wf_procDef where id=?";
            return SpringUtils.getJdbcTemplate().queryForObject(sql, String.class, id);
        } catch (EmptyResultDataAccessException e) {
            // An unknown id yields an empty string instead of EmptyResultDataAccessException.
            return "";
        }
    }

    /**
     * 获取流程分类 和 流程定义
     */
    public Map<String, List<ProcDefVo>> procDefs() {
        // Groups the current tenant's definitions by category name in a HashMap, so the order of
        // categories is not fixed, while each list keeps query row order. The inner join drops
        // definitions whose category row is missing. An empty result gives an empty map.
        Map<String, List<ProcDefVo>> result = new HashMap<>();
        String sql = "select " +
                "   c.name categoryName, " +
                "  pd.name procDefName, " +
                "  pd.key, " +
                "  pd.state " +
                "from wf_procDef pd " +
                " inner join wf_category c on c.id=pd.categoryId " +
                " where pd.tenantId='" + WorkflowUtils.getTenantId() + "'";
        List<ProcDefVo> list = SpringUtils.getJdbcTemplate().query(sql, new BeanPropertyRowMapper(ProcDefVo.class));
        if (CollectionUtils.isNotEmpty(list)) {
            list.forEach(item -> {
                if (!result.containsKey(item.getCategoryName())) {
                    result.put(item.getCategoryName(), new ArrayList<>());
                }
                result.get(item.getCategoryName()).add(item);
            });
        }
        return result;
    }

    /**
     * 按照流程定义 key 查询部署流程数量
     *
     * @param ids 流程定义id  wf_procDef中的id
     * @return 是否部署
     */
    public boolean isDeploy(List<Long> ids) {
        // Joins on key, so an id counts as deployed when any engine definition with that key
        // exists, whatever its version. One count is taken across all ids together, so true means
        // at least one of them is deployed. The ids list expands into one placeholder per element.
        String sql = "select count(1) from  ACT_RE_PROCDEF rp " +
                "inner join wf_procDef p on p.key= rp.KEY_ " +
                " where p.id in (:ids)";
        Map<String, Object> params = new HashMap<>();
        params.put("ids", ids);
        return SpringUtils.getNamedParameterJdbcTemplate().queryForObject(sql, params, Long.class) > 0;
    }

    /**
     * 支持流程作废
     */
    public void supportInvalid(long id, boolean supportInvalid) {
        // Sets only the flag; an unknown id updates no row and raises nothing.
        String sql = "update wf_procDef set supportInvalid=? where id=?";
        SpringUtils.getJdbcTemplate().update(sql, supportInvalid, id);
    }
}
