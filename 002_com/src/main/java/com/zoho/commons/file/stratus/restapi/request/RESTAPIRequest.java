/*
 * Common view of an incoming REST request, adapted from a WebRequest by the static factory, which
 * picks a wrapper by the principal's type.
 */
package com.zoho.commons.file.stratus.restapi.request;

import com.zoho.zos.sdk.application.rest.OperationType;
import com.zoho.zos.sdk.application.rest.WebRequest;
import com.zoho.zos.sdk.application.rest.principal.PrincipalType;

import java.util.List;
import java.util.Map;

import zoho.internal.commons.file.startus.restapi.request.AnonymousPrincipalRESTApiRequestImpl;
import zoho.internal.commons.file.startus.restapi.request.UserPrincipalRESTAPIRequestImpl;

public interface RESTAPIRequest {

  /**
   * USER and ANONYMOUS principals each get their own wrapper; any other principal type throws
   * UnsupportedOperationException naming that type, so callers must handle it.
   */
  static RESTAPIRequest newInstance(WebRequest webRequest) {
    if (webRequest.getPrincipal().getType().equals(PrincipalType.USER)) {
      return UserPrincipalRESTAPIRequestImpl.wrap(webRequest);
    } else if (webRequest.getPrincipal().getType().equals(PrincipalType.ANONYMOUS)) {
      return AnonymousPrincipalRESTApiRequestImpl.wrap(webRequest);
    }
    throw new UnsupportedOperationException("Unsupported Principal Type: " +  webRequest.getPrincipal().getType());
  }

  Map<String, List<String>> getHeaders();

  String getExtraParam();

  String getRequestId();

  String getDataspaceName();

  boolean isOverwriteRequested();

  OperationType getOperationType();

  PrincipalType getPrincipalType();
}
