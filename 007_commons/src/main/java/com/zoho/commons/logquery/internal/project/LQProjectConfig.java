/*
 * Describes one HTTP call that carries out a project action. The URL is the same for every action.
 * getParams puts the action and the project name into a map, adds the app id or the new name when
 * they apply, and passes the map to addISCSignature to finish it. No headers or body are sent.
 */
package com.zoho.commons.logquery.internal.project;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;
import com.zoho.commons.logquery.internal.sender.HttpCaller;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;
import com.zoho.queue.shaded.org.apache.http.HttpEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the request for a project action (create, delete, undo delete, rename).
 */
public class LQProjectConfig implements HttpCaller {

    /**
     * Built once when the class initializes, from the log.query.domain property and the
     * project-action endpoint.
     */
    private static final String PROJECT_ACTION_URL = "https://" + ZCLProperties.getString("log.query.domain") + LQConstants.Endpoint.PROJECT_ACTION.getEndpoint();

    private final ProjectParamsImpl projectParams;
    private final LQProjectImpl.Action action;

    LQProjectConfig(ProjectParamsImpl projectParams, LQProjectImpl.Action action) {
        this.projectParams = projectParams;
        this.action = action;
    }

    @Override
    public String getURL() {
        return PROJECT_ACTION_URL;
    }

    @Override
    public Map<String, String> getParams() throws LQException {
        HashMap<String, String> params = new HashMap<>();
        params.put(LQConstants.LQApiParamKey.ACTION.getKey(), action.getValue());
        params.put(LQConstants.LQApiParamKey.PROJECT_NAME.getKey(), projectParams.getProjectName());
        // The app id is sent only when it is set.
        if (projectParams.getLqAppId() != null) {
            params.put(LQConstants.LQApiParamKey.APP_ID.getKey(), projectParams.getLqAppId());
        }
        // Only a rename sends the new name, under the PROJECT key.
        if (action == LQProjectImpl.Action.RENAME) {
            params.put(LQConstants.LQApiParamKey.PROJECT.getKey(), projectParams.getNewName());
        }
        return addISCSignature(params);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns null rather than an empty map; getEntity likewise returns null.
        return null;
    }

    @Override
    public HttpEntity getEntity() throws IOException {
        return null;
    }
}
