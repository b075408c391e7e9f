/*
 * Carries a request to delete a process instance, with a comment and optional attached file
 * descriptions.
 */
package com.dortera.workflow.payload;

import com.elitescloud.cloudt.workflow.params.FileInfoDTO;
import lombok.Data;

import java.util.List;

@Data
public class DeleteProcessPayload {

	private String procInstId;
	private String comment;
	private List<FileInfoDTO> fileInfoList;

	/**
	 * Fills only the id and comment, so fileInfoList stays null until set through the Lombok
	 * setter.
	 */
	public static DeleteProcessPayload of (
		final String procInstId, final String comment) {
		DeleteProcessPayload payload = new DeleteProcessPayload();
		payload.setProcInstId(procInstId);
		payload.setComment(comment);

		return payload;
	}

}
