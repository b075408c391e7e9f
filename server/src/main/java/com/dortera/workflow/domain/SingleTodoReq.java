/*
 * Request body for creating one to-do item, carrying the provider task id, title, sender, state,
 * creation time, links and sender and receiver. The @NotNull fields are enforced only when the
 * object passes Bean Validation; classify and content may be null.
 */
package com.dortera.workflow.domain;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SingleTodoReq implements Serializable {
    private static final long serialVersionUID = 3017179761311824092L;
    /**
     * 注册编号
     */
    @NotNull
    private String registerCode;
    /**
     * 提供方待办ID
     */
    @NotNull
    private String taskId;
    /**
     * 待办标题
     */
    @NotNull
    private String title;
    /**
     * 发起方名称
     */
    @NotNull
    private String senderName;
    /**
     * 分类描述
     */
    private String classify;
    /**
     * 状态
     */
    @NotNull
    private String state;
    /**
     * 创建时间
     */
    @NotNull
    private String creationDate;
    /**
     * 内容
     */
    private String content;
    /**
     * Both h5url and url are required, so a request with only one link fails validation.
     */
    @NotNull
    private String h5url;
    @NotNull
    private String url;
    /**
     * 发送方
     */
    @NotNull
    private String noneBindingSender;
    /**
     * 接收方
     */
    @NotNull
    private String noneBindingReceiver;
}
