/*
 * Lists the states of a process instance, each with a fixed Chinese label returned by getDesc.
 */
package com.dortera.workflow.enums;

public enum ProcInstStatus {
	NOTSUBMIT("未提交"),
	APPROVING("审批中"),
	APPROVED("审批通过"),
	REJECTED("审批拒绝"),
	DISAGREE("不同意"),
	INVALID("作废"),
	INTERRUPT("中断执行"),
	DELETE("删除");

	private String desc;

	private ProcInstStatus(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}
}
