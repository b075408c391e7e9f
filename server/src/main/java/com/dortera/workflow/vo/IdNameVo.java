package com.dortera.workflow.vo;

import lombok.Data;

/**
 * ID与名称
 */
@Data
public class IdNameVo {

    /**
     * ID
     */
    private Long id;

    /**
     * 名称
     */
    private String name;
}
