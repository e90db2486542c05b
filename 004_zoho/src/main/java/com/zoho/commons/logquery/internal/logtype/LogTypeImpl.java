/*
 * Holds one log type's state and serves it three ways: as a LogType for reading, as an HttpCaller
 * that supplies the URL and parameters of a request, and as a Validates check. The current Action
 * chooses both the URL and which parameters are sent, so setAction must be called before getURL or
 * getParams. Fields are kept in a list and sent as a JSON array string, with each one cast to
 * FieldImpl to reach its format and storable flag.
 */
package com.zoho.commons.logquery.internal.logtype;

import com.google.common.base.Preconditions;
import com.zoho.commons.Validates;
import com.zoho.commons.logquery.Field;
import com.zoho.commons.logquery.LogType;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;
import com.zoho.commons.logquery.internal.sender.HttpCaller;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;
import com.zoho.queue.shaded.org.apache.http.HttpEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogTypeImpl implements LogType, HttpCaller, Validates {

    /**
     * actionValue is sent as the "action" parameter. GET_ALL_SERVICE_LOGTYPES has a null value, so
     * no action parameter is sent for it.
     */
    public enum Action {
        ADD_OR_UPDATE("ADD_OR_UPDATE", COMMON_LOGTYPE_OPERATOINS_URL),
        DELETE("MOVE_TO_TRASH", COMMON_LOGTYPE_OPERATOINS_URL),
        GET_ALL_SERVICE_LOGTYPES(null, GET_ALL_COMMON_LOGTYPES_URL);

        private final String actionValue;
        private final String logsUrl;

        Action(String actionValue, String logsUrl) {
            this.actionValue = actionValue;
            this.logsUrl = logsUrl;
        }

        public String getActionValue() {
            return actionValue;
        }
    }


    private static final String COMMON_LOGTYPE_OPERATOINS_URL = "https://"
            + ZCLProperties.getString("log.query.domain")
            + LQConstants.Endpoint.COMMON_LOGTYPE_ACTION.getEndpoint();

    private static final String GET_ALL_COMMON_LOGTYPES_URL = "https://"
            + ZCLProperties.getString("log.query.domain")
            + LQConstants.Endpoint.GET_ALL_COMMON_LOGTYPES.getEndpoint();

    private long logTypeID;
    private String logTypeName;
    private LQConstants.LogTypeCategory type;
    /**
     * Set only through setStatus, so it stays null until then.
     */
    private LQConstants.LogTypeStatus status;

    @Override
    public String getName() {
        return logTypeName;
    }

    @Override
    public LQConstants.LogTypeCategory getCategory() {
        return type;
    }

    @Override
    public LQConstants.LogTypeStatus getStatus() {
        return status;
    }

    /**
     * Iterates over the live list, not a copy.
     */
    @Override
    public Iterator<Field> getFields() {
        return commonFields.iterator();
    }

    public Action getAction() {
        return action;
    }


    public void setAction(Action action) {
        this.action = action;
    }

    private final List<Field> commonFields = new ArrayList<>();

    private Action action;


    @Override
    public String getURL() {
        // Throws NullPointerException if no action has been set.
        return Objects.requireNonNull(action).logsUrl;
    }

    /**
     * For example, ADD_OR_UPDATE with name "app", HYBRID and one field gives logtype=app,
     * action=ADD_OR_UPDATE, logtypeCategory=HYBRID and fields=[{...}]. DELETE gives only logtype
     * and action=MOVE_TO_TRASH, and GET_ALL_SERVICE_LOGTYPES adds nothing. The map then goes
     * through addISCSignature, whose result is returned. A null action fails with
     * NullPointerException at the actionValue check.
     */
    @Override
    public Map<String, String> getParams() throws LQException {
        HashMap<String, String> params = new HashMap<>();
        if (action != Action.GET_ALL_SERVICE_LOGTYPES) {
            params.put("logtype", logTypeName);
        }
        if (StringUtils.isNotBlank(action.actionValue)) {
            params.put("action", action.actionValue);
        }
        if (action == Action.ADD_OR_UPDATE) {
            // Sends the enum name, such as "COMMON", not its int value 1.
            params.put("logtypeCategory", type.toString());
            if (commonFields.size() > 0) {
                params.put("fields", getFieldsAsJsonArray(commonFields));
            }
        }
        return addISCSignature(params);
    }

    /**
     * Each entry is cast to FieldImpl, so any other Field implementation throws
     * ClassCastException. A field with no data type throws NullPointerException at
     * getDataType().getValue().
     */
    private static String getFieldsAsJsonArray(List<Field> commonFields) {
        JSONArray jsonArr = new JSONArray();
        for (Field obj : commonFields) {
            FieldImpl field = (FieldImpl) obj;
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("name", field.getFieldName());
            jsonObj.put("type", field.getDataType().getValue());
            jsonObj.put("analysed", field.isAnalysed());
            jsonObj.put("groupby", field.isGroupBy());
            jsonObj.put("stats", field.isStat());
            jsonObj.put("searchable", field.isSearchable());
            jsonObj.put("storage", field.isStorable());
            jsonObj.put("field_format", field.getFieldFormat().getFieldFormatID());
            jsonArr.put(jsonObj);
        }
        return jsonArr.toString();
    }

    /**
     * Both this method and getEntity return null: the request carries only the parameter map.
     */
    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

    @Override
    public HttpEntity getEntity() throws IOException {
        return null;
    }

    public void setLogTypeName(String logTypeName) {
        // Rejects null, empty and whitespace-only names with IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(logTypeName), "LogType Name Should not be null");
        this.logTypeName = logTypeName;
    }


    public void setLogTypeCategory(LQConstants.LogTypeCategory logTypeType) {
        Preconditions.checkNotNull(logTypeType, "LogType Category Should not be null", logTypeType);
        this.type = logTypeType;
    }

    public void setStatus(LQConstants.LogTypeStatus status) {
        Preconditions.checkNotNull(status, "LogType Status Should not be null", status);
        this.status = status;
    }

    public void addCommonField (Field field) {
        commonFields.add(field);
    }

    /**
     * Duplicates are kept, and a null list throws NullPointerException.
     */
    public void addCommonFields(List<Field> fields) {
        commonFields.addAll(fields);
    }

    /**
     * Reports failure by throwing IllegalArgumentException or NullPointerException, not by
     * returning false. It does not run FieldImpl.validate on the fields.
     */
    @Override
    public boolean validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(logTypeName), "Invalid Logtype name %s", logTypeName);
        Preconditions.checkNotNull(commonFields, "CommonFields should not be null");
        Preconditions.checkNotNull(type, "Category should not be null");
        Preconditions.checkNotNull(action, "Action should not be null");
        return true;
    }

    /**
     * The output leaves out the fields, the status and the action.
     */
    @Override
    public String toString() {
        return "LogTypeImpl{" +
                "logTypeID=" + logTypeID +
                ", logTypeName='" + logTypeName + '\'' +
                ", type=" + type +
                '}';
    }
}
