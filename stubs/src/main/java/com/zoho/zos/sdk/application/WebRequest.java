/*
 * Stand-in for the object-store SDK's (V1) REST request handed to StratusClientHandler.
 */
package com.zoho.zos.sdk.application;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.adventnet.iam.User;

public class WebRequest {

    private String dataspace;
    private String requestedBucket;
    private String requestedKey;
    private String requestedKeyVersion;
    private String extraParam;
    private Map<String, List<String>> headers = Collections.emptyMap();
    private boolean anonymousRequest;
    private User user;
    private Long zuid;

    public String getDataspace() {
        return dataspace;
    }

    public WebRequest setDataspace(String dataspace) {
        this.dataspace = dataspace;
        return this;
    }

    public String getRequestedBucket() {
        return requestedBucket;
    }

    public WebRequest setRequestedBucket(String requestedBucket) {
        this.requestedBucket = requestedBucket;
        return this;
    }

    public String getRequestedKey() {
        return requestedKey;
    }

    public WebRequest setRequestedKey(String requestedKey) {
        this.requestedKey = requestedKey;
        return this;
    }

    public String getRequestedKeyVersion() {
        return requestedKeyVersion;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public WebRequest setExtraParam(String extraParam) {
        this.extraParam = extraParam;
        return this;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public WebRequest setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    public boolean isAnonymousRequest() {
        return anonymousRequest;
    }

    public WebRequest setAnonymousRequest(boolean anonymousRequest) {
        this.anonymousRequest = anonymousRequest;
        return this;
    }

    public User getUser() {
        return user;
    }

    public WebRequest setUser(User user) {
        this.user = user;
        return this;
    }

    public Long getZuid() {
        return zuid;
    }

    public WebRequest setZuid(Long zuid) {
        this.zuid = zuid;
        return this;
    }
}
