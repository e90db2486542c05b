/*
 * Stand-in for the object-store SDK's (V2) REST request handed to RestAuthorizationHandler.
 */
package com.zoho.zos.sdk.application.rest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.zoho.zos.sdk.application.rest.principal.Principal;
import com.zoho.zos.sdk.application.rest.resources.Resource;

public class WebRequest {

    private String dataspace;
    private Principal principal;
    private Resource resource;
    private Map<String, List<String>> headers = Collections.emptyMap();
    private String extraParam;
    private String requestId;
    private boolean overwriteRequested;
    private OperationType operationType;

    public String getDataspace() {
        return dataspace;
    }

    public WebRequest setDataspace(String dataspace) {
        this.dataspace = dataspace;
        return this;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public WebRequest setPrincipal(Principal principal) {
        this.principal = principal;
        return this;
    }

    public Resource getResource() {
        return resource;
    }

    public WebRequest setResource(Resource resource) {
        this.resource = resource;
        return this;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public WebRequest setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public WebRequest setExtraParam(String extraParam) {
        this.extraParam = extraParam;
        return this;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean isOverwriteRequested() {
        return overwriteRequested;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public WebRequest setOperationType(OperationType operationType) {
        this.operationType = operationType;
        return this;
    }
}
