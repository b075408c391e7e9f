package com.elitescloud.cloudt.workflow.params;

import lombok.Data;

import java.io.Serializable;

/**
 * 替身（stand-in）：平台的附件信息 DTO，没有仓库提供它。
 * 本项目只把它作为 DeleteProcessPayload.fileInfoList 的元素类型传递，不读取其成员。
 */
@Data
public class FileInfoDTO implements Serializable {
}
