/*
 * Carries named variables to set on one process instance.
 */
package com.dortera.workflow.payload;

import lombok.Data;

import java.util.HashMap;

@Data
public class SetVariablesPayload {

	private String procInstId;
	private String procInstName;
	private HashMap<String, Object> variables;

	/**
	 * Leaves procInstName null, and the Lombok setter stores the caller's map itself, so later
	 * changes to that map show through.
	 */
	public static SetVariablesPayload of (final String procInstId, final HashMap<String, Object> variables) {
		SetVariablesPayload payload = new SetVariablesPayload();
		payload.setProcInstId(procInstId);
		payload.setVariables(variables);
		return payload;
	}
}
