/*
 * Holds the settings for attaching a log type to a project, or detaching it, and turns them into
 * the request that LQHttpHandler sends. The caller fills the fields through the setters, picks an
 * Action, and may run validate. getURL then returns the endpoint tied to that Action, and
 * getParams builds the query parameters, adding retention and field details only for ASSOCIATE.
 * Extra fields given through the two adder methods collect into one list, which is sent as a
 * single JSON array string.
 */
package com.zoho.commons.logquery.internal.project;

import com.google.common.base.Preconditions;
import com.zoho.commons.Validates;
import com.zoho.commons.logquery.Field;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;
import com.zoho.commons.logquery.internal.logtype.FieldImpl;
import com.zoho.commons.logquery.internal.logtype.LogTypeImpl;
import com.zoho.commons.logquery.internal.sender.HttpCaller;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;
import com.zoho.queue.shaded.org.apache.http.HttpEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogTypeAssociationConfigImpl implements HttpCaller, Validates {

    /**
     * Both URLs are built once, when the class loads, from the log.query.domain property, so a
     * later change to that property does not reach them.
     */
    private static final String CONFIG_URL = "https://" + ZCLProperties.getString("log.query.domain") + LQConstants.Endpoint.CONFIGURE_LOGTYPE.getEndpoint();
    private static final String DELETE_URL = "https://" + ZCLProperties.getString("log.query.domain") + LQConstants.Endpoint.DELETE_LOGTYPE.getEndpoint();

    /**
     * Each constant pairs the action value for the server with the endpoint that getURL returns;
     * only REMOVE puts its value into the parameters.
     */
    public enum Action {
        ASSOCIATE("ASSOCIATE", CONFIG_URL), REMOVE("DELETE", DELETE_URL);
        private final String value;
        private final String apiUrl;

        Action(String value, String apiUrl) {
            this.value = value;
            this.apiUrl = apiUrl;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Sent as the category of every extra field; no per-field category is read.
     */
    private static final String CATEGORY_DEFAULT  = "1";

    private LogTypeImpl logType;
    private ProjectParamsImpl projectParams;
    private String description;
    private int storageDays;
    private int searchableDays;
    /**
     * These two are fixed, so every ASSOCIATE request sends predefined=true and
     * auto_discovered=false.
     */
    private final boolean preDefined = true;
    private final boolean autoDiscovered = false;

    /**
     * Null until the first add; getParams and validate treat null and empty the same way.
     */
    private List<Field> hybridFields;

    /**
     * Must be set before getURL or getParams, which dereference it and throw NullPointerException
     * while it is null.
     */
    private Action action;


    LogTypeAssociationConfigImpl() {
    }


    public LogTypeImpl getLogType() {

        return logType;
    }

    public ProjectParamsImpl getProjectParams() {

        return projectParams;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public void setLogType(LogTypeImpl pLogType) {

        logType = pLogType;
    }

    public void setProjectParams(ProjectParamsImpl pProjectParams) {

        projectParams = pProjectParams;
    }

    public void setDescription(String pDesc) {

        description = pDesc;
    }

    public void setStorageDays(int pStorageDays) {

        storageDays = pStorageDays;
    }

    public void setSearchableDays(int pSearchableDays) {

        searchableDays = pSearchableDays;
    }

    public String getDescription() {

        return description;
    }

    public int getStorageDays() {

        return storageDays;
    }

    public int getSearchableDays() {

        return searchableDays;
    }

    /**
     * Appends and never replaces, so repeated calls and duplicates all stay in the list in call
     * order.
     */
    public void setAdditionalField(Field field) {
        if (hybridFields == null) {
            hybridFields = new ArrayList<>();
        }
        hybridFields.add(field);
    }

    /**
     * Adds every element after any already held; a null list makes addAll throw
     * NullPointerException after the empty list has been created.
     */
    public void setAdditionalFields(List<Field> fields) {
        if (hybridFields == null) {
            hybridFields = new ArrayList<>();
        }
        hybridFields.addAll(fields);
    }

    /**
     * ASSOCIATE maps to the configure endpoint and REMOVE to the delete endpoint.
     */
    @Override
    public String getURL() {
        return action.apiUrl;
    }

    /**
     * App id and log type name go in for both actions, and the finished map is passed through
     * addISCSignature, whose result is returned. String.valueOf writes the counts as decimal text,
     * so a storageDays of 30 is sent as "30".
     */
    @Override
    public Map<String, String> getParams() throws LQException {
        HashMap<String, String> params = new HashMap<>();
        params.put(LQConstants.LQApiParamKey.APP_ID.getKey(), projectParams.getLqAppId());
        params.put(LQConstants.LQApiParamKey.LOG_TYPE.getKey(), logType.getName());

        switch (action) {
            case ASSOCIATE:
                // A null description is stored as a null map value.
                params.put("description", description);
                params.put("storage_days", String.valueOf(storageDays));
                params.put("searchable_days", String.valueOf(searchableDays));
                params.put("predefined", String.valueOf(preDefined));
                params.put("auto_discovered", String.valueOf(autoDiscovered));

                // For Hybrid fields
                if (hybridFields != null && !hybridFields.isEmpty()) {
                    // The whole list travels as one parameter holding JSON array text.
                    params.put("fields", getFieldsAsJsonArray(hybridFields));
                }
                break;

            case REMOVE:
                // Only REMOVE sends the action key, with the value DELETE.
                params.put(LQConstants.LQApiParamKey.ACTION.getKey(), action.value);
                break;
        }
        return addISCSignature(params);
    }

    /**
     * Every element must be a FieldImpl, or the cast throws ClassCastException, and getDataType
     * and getFieldFormat must not return null. Each field becomes one JSON object with its flags,
     * its type value, its format id and the fixed category "1".
     */
    private String getFieldsAsJsonArray(List<Field> hybridFields) {
        JSONArray jsonArr = new JSONArray();
        for (Object obj : hybridFields) {
            FieldImpl field = (FieldImpl) obj;
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("name", field.getFieldName());
            jsonObj.put("type", field.getDataType().getValue());
            jsonObj.put("analysed", field.isAnalysed());
            jsonObj.put("groupby", field.isGroupBy());
            jsonObj.put("stats", field.isStat());
            jsonObj.put("searchable", field.isSearchable());
            jsonObj.put("storage", field.isStorable());
            jsonObj.put("category", CATEGORY_DEFAULT);
            jsonObj.put("field_format", field.getFieldFormat().getFieldFormatID());
            jsonArr.put(jsonObj);
        }
        return jsonArr.toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        // Null means no headers, because LQHttpHandler.setHeaders skips a null map.
        return null;
    }

    @Override
    public HttpEntity getEntity() throws IOException {
        // Null means no body: LQHttpHandler leaves a POST without an entity, so all data goes in
        // the query string.
        return null;
    }

    /**
     * Throws NullPointerException or IllegalArgumentException on the first failed check instead of
     * returning false, so a return of true means every check passed. Both day counts must be at
     * least 1. A description of 99 characters passes, but one of 100 fails. A COMMON log type may
     * carry no extra fields. getParams does not call this, so the caller must run it before
     * sending.
     */
    @Override
    public boolean validate() {
        Preconditions.checkNotNull(logType, "LogType should not be null");
        Preconditions.checkNotNull(projectParams, "Project should not be null");
        Preconditions.checkArgument(storageDays > 0, "Storage days should be positive");
        Preconditions.checkArgument(searchableDays > 0, "Searchable days should be positive");
        Preconditions.checkArgument(description == null || description.length() < 100, "Length of description should be less than 100");
        Preconditions.checkArgument(logType.getCategory() != LQConstants.LogTypeCategory.COMMON
                || hybridFields == null || hybridFields.isEmpty(), "Additional fields not allowed for Common logtype");
        return true;
    }
}
