package com.dortera.workflow.domain;

import lombok.Data;

/**
 * 下拉选项
 */
@Data
public class SelectOption {

    /**
     * 值
     */
    private String value;

    /**
     * 显示文字
     */
    private String label;
}
