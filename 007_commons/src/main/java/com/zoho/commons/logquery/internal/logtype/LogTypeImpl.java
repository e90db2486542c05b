/*
 * Represents one log type and also describes the HTTP request for log-query calls. The current
 * Action decides the URL returned by getURL and the parameters built by getParams. Callers set the
 * name, category and fields, then set an action before sending. The same object can be reused
 * across actions, for example ADD and later DELETE. Field definitions are serialized into a JSON
 * array only for ADD requests.
 */
package com.zoho.commons.logquery.internal.logtype;

import com.google.common.base.Preconditions;
import com.zoho.commons.Validates;
import com.zoho.commons.logquery.Field;
import com.zoho.commons.logquery.LogType;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;
import com.zoho.commons.logquery.internal.sender.HttpCaller;
import com.zoho.commons.util.PropertiesUtil;
import com.zoho.queue.shaded.org.apache.http.HttpEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogTypeImpl implements LogType, HttpCaller, Validates {

    /**
     * Each constant pairs the action parameter sent to the server with its endpoint URL. A null
     * action value means no action parameter is sent, as when listing all log types.
     */
    public enum Action {
        ADD("ADD_OR_UPDATE", COMMON_LOGTYPE_OPERATOINS_URL),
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

    /**
     * Built once, when the class is initialised, from the configured log-query domain plus the
     * endpoint path.
     */
    private static final String COMMON_LOGTYPE_OPERATOINS_URL =
            "https://" + PropertiesUtil.ZCLProperties.getString("log.query.domain")
                    + LQConstants.Endpoint.COMMON_LOGTYPE_ACTION.getEndpoint();

    private static final String GET_ALL_COMMON_LOGTYPES_URL =
            "https://" + PropertiesUtil.ZCLProperties.getString("log.query.domain")
                    + LQConstants.Endpoint.GET_ALL_COMMON_LOGTYPES.getEndpoint();

    private long logTypeID;
    private String logTypeName;
    private LQConstants.LogTypeCategory type;

    @Override
    public String getLogTypeName() {
        return logTypeName;
    }

    @Override
    public LQConstants.LogTypeCategory getLogTypeCategory() {
        return type;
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
        // Throws NullPointerException when no action has been set yet.
        return Objects.requireNonNull(action).logsUrl;
    }

    @Override
    public Map<String, String> getParams() throws LQException {
        Map<String, String> params = new HashMap<>();
        // Listing is not tied to one log type, so only that action leaves out the logtype
        // parameter.
        if (action != Action.GET_ALL_SERVICE_LOGTYPES) {
            params.put("logtype", logTypeName);
        }
        if(StringUtils.isNotBlank(action.actionValue)){
            params.put("action", action.actionValue);
        }
        if (action == Action.ADD) {
            // For ADD the category is sent in its toString form. When no fields were added, the
            // fields parameter is left out instead of being sent as an empty array.
            params.put("logtypeCategory", type.toString());
            if (commonFields.size() > 0) {
                params.put("fields", getFieldsAsJsonArray(commonFields));
            }
        }
        return addISCSignature(params);
    }

    private static String getFieldsAsJsonArray(List<Field> commonFields) {
        JSONArray jsonArr = new JSONArray();
        for (Field obj : commonFields) {
            // Because of this cast, every Field in the list must be a FieldImpl; any other
            // implementation throws ClassCastException.
            FieldImpl field = (FieldImpl) obj;
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("name", field.getFieldName());
            jsonObj.put("type", field.getDataType().getValue());
            jsonObj.put("analysed", field.isAnalysed());
            jsonObj.put("groupby", field.isGroupBy());
            jsonObj.put("stats", field.isStat());
            jsonObj.put("searchable", field.isSearchable());
            jsonObj.put("storage", field.isStorable());
            // Each field becomes one JSON object. For example, a LONG field with only aggregation
            // enabled yields its name, the LONG type value, analysed false, groupby false, stats
            // true, searchable false, storage true and its format ID.
            jsonObj.put("field_format", field.getFieldFormat().getFieldFormatID());
            jsonArr.put(jsonObj);
        }

        return jsonArr.toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

    @Override
    public HttpEntity getEntity() throws IOException {
        return null;
    }

    public void setLogTypeName(String logTypeName) {
        // Rejects null, empty or whitespace-only names with IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(logTypeName), "LogType Name Should not be null");
        this.logTypeName = logTypeName;
    }


    public void setLogTypeCategory(LQConstants.LogTypeCategory logTypeType) {
        // A null category throws NullPointerException with the given message.
        Preconditions.checkNotNull(logTypeType, "LogType Category Should not be null", logTypeType);
        this.type = logTypeType;
    }

    public void addCommonField(Field field) {
        commonFields.add(field);
    }

    public void addCommonFields(List<Field> fields) {
        commonFields.addAll(fields);
    }

    @Override
    public boolean validate() {
        // These checks use Guava Preconditions, so a failure surfaces as IllegalArgumentException
        // or NullPointerException rather than as LQException.
        Preconditions.checkArgument(StringUtils.isNotBlank(logTypeName), "Invalid Logtype name %s", this.logTypeName);
        Preconditions.checkNotNull(commonFields, "CommonFields should not be null");
        Preconditions.checkNotNull(type, "Category should not be null");
        Preconditions.checkNotNull(action, "Action should not be null");
        return true;
    }

    @Override
    public String toString() {
        return "LogTypeImpl{" +
                "logTypeID=" + logTypeID +
                ", logTypeName='" + logTypeName + '\'' +
                ", type=" + type +
                '}';
    }
}
