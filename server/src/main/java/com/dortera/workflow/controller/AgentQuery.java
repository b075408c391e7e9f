/*
 * Query parameters for listing agents. The two annotated fields carry "like" fragments on the pd
 * alias, while the user ids are plain fields.
 */
package com.dortera.workflow.controller;

import com.dortera.commons.annotations.SearchField;
import com.dortera.commons.db.BaseQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AgentQuery extends BaseQuery {

    @SearchField("pd.name like ?")
    private String procDefName;

    @SearchField("pd.key like ?")
    private String procDefKey;

    private Long agentUserId;

    private String currentUserId;

}
