/*
 * Lists the two callback modes, API and SQL, each paired with a description label.
 */
package com.dortera.workflow.vo;

public enum CallbackType {
    API("接口方式"),
    SQL("SQL方式"),
    ;
    private String desc;

    CallbackType(String desc) {
        this.desc = desc;
    }
}
