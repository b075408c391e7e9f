/*
 * Lists process definition states, each with a display description returned by getDesc.
 */
package com.dortera.workflow.enums;

/**
 * 流程定义状态
 */
public enum ProcDefStatus {
	DESIGN("设计中"),
	RUNNING("运行中");

	private String desc;

	private ProcDefStatus(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}
}
