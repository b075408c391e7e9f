/*
 * Maps each workflow process-definition key to the business URL called back when that process
 * starts, with a lookup by key that falls back to DEFAULT_WORKFLOW instead of failing. Each
 * constant's key equals its own constant name, so keys are unique, while several constants share a
 * URL.
 */
package com.dortera.commons.enums;

import cn.hutool.core.util.StrUtil;

/**
 * ProDefEnum 定义了所有的工作流定义的 key 与流程 启动 url的映射关系
 */
public enum ProcDefEnum {
    /**
     * 默认工作流定义
     */
    DEFAULT_WORKFLOW("DEFAULT_WORKFLOW", "/xx"),

    /**
     * These two keys, like the REPLACE_PLEAD and REPLACE_RE_APPLY pairs below, share a URL, so a
     * URL alone cannot tell which process started; only the key can.
     */
    REPLACE_APPLY_GR("REPLACE_APPLY_GR", "/supplier/exit/details/ReplacementDetail/amend/edit/"),
    REPLACE_APPLY_SUB("REPLACE_APPLY_SUB", "/supplier/exit/details/ReplacementDetail/amend/edit/"),

    SUPP_GRADE_APPEAL_APPLY("SUPP_GRADE_APPEAL_APPLY", "/supplier/grade/GradeAppealApplicationDetail/Applicationform/0/0/"),
    SUPP_GRADE_FILING_APPLY("SUPP_GRADE_FILING_APPLY", "/supplier/filings/detail/id="),
    SUPP_GRADE_GEN_APPLY("SUPP_GRADE_GEN_APPLY", "/supplier/gradeChange/detail/"),
    REPLACE_RE_APPLY_SUB("REPLACE_RE_APPLY_SUB", "/supplier/admittance/details/AdmittanceDetail/watch/"),
    REPLACE_PLEAD_INNER("REPLACE_PLEAD_INNER", "/supplier/exit/details/procurDetail/"),
    REPLACE_PLEAD_OUTER("REPLACE_PLEAD_OUTER", "/supplier/exit/details/procurDetail/"),
    REPLACE_RE_APPLY_GR("REPLACE_RE_APPLY_GR", "/supplier/admittance/details/AdmittanceDetail/watch/"),
    SCORE_SUB("SCORE_SUB", "/supplier/assessment/EvaluationPeriodApprove/1/"),
    EXAM_RESULT_APPR_GR("EXAM_RESULT_APPR_GR", "/supplier/assessment/EvaluationPeriodApprove/2/"),
    REPLACE_APPLY_GR_BATCH("REPLACE_APPLY_GR_BATCH", "/supplier/exit/Batchreplacement/3/"),

    EXAM_RESULT_EXPORT_TER("EXAM_RESULT_EXPORT_TER", "/supplier/achievements/details/EvaluateDetail/"),
    EXAM_RESULT_EXPORT_SUP("EXAM_RESULT_EXPORT_SUP", "/supplier/admittance/details/GroupAssessmentDetails/detail/"),
    PER_DEFE("PER_DEFE", "/supplier/achievements/details/HandleDetail/"),
    CUSTOMER_SUPPLY_FILING("CUSTOMER_SUPPLY_FILING", "/supplier/achievements/details/HandleDetail/");

    /**
     * 流程定义的key
     */
    private String proDefKey;
    /**
     * 流程发起时 回调的业务url
     */
    private String url;

    ProcDefEnum(String proDefKey, String url) {
        this.proDefKey = proDefKey;
        this.url = url;
    }

    /**
     * 获取工作流发起枚举对象，未匹配时返回默认工作流定义
     *
     * @param proDefKey 流程定义的key
     */
    public static ProcDefEnum getProcDefEnum(String proDefKey) {
        // StrUtil.isEmpty catches null and the zero-length string, but a blank key such as " " is
        // not empty: it goes through the loop, matches nothing and still ends at the default
        // below.
        if (StrUtil.isEmpty(proDefKey)) {
            return ProcDefEnum.DEFAULT_WORKFLOW;
        }
        ProcDefEnum[] values = ProcDefEnum.values();
        for (ProcDefEnum procDefEnum : values) {
            // Exact, case-sensitive comparison, so "score_sub" does not match SCORE_SUB.
            if (procDefEnum.getProDefKey().equals(proDefKey)) {
                return procDefEnum;
            }
        }
        // Unknown keys never throw; callers get DEFAULT_WORKFLOW and its "/xx" URL, so a typo in a
        // key is silent.
        return ProcDefEnum.DEFAULT_WORKFLOW;
    }

    public String getProDefKey() {
        return proDefKey;
    }

    public String getUrl() {
        return url;
    }
}
