/*
 * Reads the calling user's and tenant's IDs from the current Dubbo RPC context attachments,
 * throwing WorkflowException when either is absent or blank.
 */
package com.dortera.workflow.utils;

import com.dortera.workflow.exception.WorkflowException;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.rpc.RpcContext;

public class DubboUtils {

  public static String getUserId() {
    String userId = RpcContext.getContext().getAttachment("current_user_id");
    // Null, empty and whitespace-only attachments all count as missing.
    if (StringUtils.isBlank(userId)) {
      throw new WorkflowException("DUBBO上下文中没有用户ID");
    }
    return userId;
  }

  public static String getTenantId() {
    String tenantId = RpcContext.getContext().getAttachment("cloudt_tenant_id");
    if (StringUtils.isBlank(tenantId)) {
      throw new WorkflowException("DUBBO上下文中没有租户ID");
    }
    return tenantId;
  }

}
