/*
 * Serves categories over REST. Listing is limited to the caller's tenant and returns a total
 * count, and a single category is fetched by id. Saving stamps the tenant from the context and
 * returns the DAO's save result. Deleting by ids goes through CategoryService instead of the DAO.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.web.Result;
import com.dortera.workflow.utils.WorkflowUtils;
import com.dortera.workflow.dao.CategoryDao;
import com.dortera.workflow.entity.Category;
import com.dortera.workflow.service.CategoryService;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/workflow/api/category")
public class CategoryController {

    private final CategoryDao categoryDao;

    private final CategoryService categoryService;

    @GetMapping("")
    public Result query(CategoryQuery query) {
        // Overrides any tenantId bound from request parameters with the tenant from the context.
        query.setTenantId(WorkflowUtils.getTenantId());
        return Result.success(categoryDao.queryList(query), categoryDao.queryCount(query));
    }

    @GetMapping("/{id}")
    public Result query(@PathVariable("id") long id) {
        return Result.success(categoryDao.queryById(id));
    }

    @PostMapping("")
    public Result save(@RequestBody Category entity) {
        // The tenant always comes from the context, replacing any tenantId sent in the body.
        entity.setTenantId(WorkflowUtils.getTenantId());
        return Result.success(categoryDao.save(entity));
    }

    @DeleteMapping("")
    public Result delete(@RequestParam("ids") List<Long> ids) {
        categoryService.deleteByIds(ids);
        return Result.success();
    }

    /**
     * Spring injects both dependencies through this constructor.
     */
    public CategoryController(final CategoryDao categoryDao,
                              final CategoryService categoryService) {
        this.categoryDao = categoryDao;
        this.categoryService = categoryService;
    }

}
