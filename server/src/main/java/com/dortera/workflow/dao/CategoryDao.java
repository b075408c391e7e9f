/*
 * Queries workflow categories from wf_category. queryList and queryCount use the same table and
 * query-driven conditions, so a page and its total agree. queryProcDefCount tells how many
 * definitions belong to a set of categories.
 */
package com.dortera.workflow.dao;

import com.dortera.commons.db.BaseDao;
import com.dortera.commons.db.BaseQuery;
import com.dortera.commons.utils.SpringUtils;
import com.dortera.workflow.domain.search.CategorySearch;
import com.dortera.workflow.entity.Category;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class CategoryDao extends BaseDao<Category> {

    private static final Logger log = LoggerFactory.getLogger(CategoryDao.class);

    public List<CategorySearch> queryList(BaseQuery query) {
        // processNum is a correlated count of wf_procDef rows for each category, and is 0 when the
        // category has none.
        String sql = "select " +
                "c.*, " +
                "(select count(1) from wf_procDef pd where pd.categoryId=c.id) processNum " +
                "from  wf_category c " +
                "where #QUERY_WHERE_SQL#";
        return super.queryList(sql, query, CategorySearch.class);
    }

    @Override
    public long queryCount(BaseQuery query) {
        String sql = "select count(1) from  wf_category c where #QUERY_WHERE_SQL#";
        return super.queryCount(sql, query);
    }

    public long queryProcDefCount(List<Long> categoryIds) {
        // Returns one total across all given ids: ids [1, 2] holding 3 and 0 definitions give 3.
        // The list expands to one placeholder per id, and an empty list gives an empty IN list.
        String sql = "select count(1) from wf_procDef where categoryId in (:ids)";
        Map<String, Object> params = new HashMap<>();
        params.put("ids", categoryIds);
        return SpringUtils.getNamedParameterJdbcTemplate().queryForObject(sql, params, Long.class);
    }

}
