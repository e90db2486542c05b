package com.zoho.commons.methodmonitor.client.result;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a successful method monitor operation result.
 * <p>
 * This class encapsulates successful operation outcomes, optionally
 * including a data payload (JSONObject or JSONArray).
 * <p>
 * Use the factory methods in {@link MMResult} to create instances
 * of this class.
 */
public class MMSuccess extends MMResult {

    /**
     * Holds a JSONObject, a JSONArray or null; only the typed constructors set it.
     */
    private final Object data;

    /**
     * Creates a success result with a JSONObject data payload.
     *
     * @param data The data to include in the success response
     */
    public MMSuccess(JSONObject data) {
        this.data = data;
    }

    /**
     * Creates a success result with a JSONArray data payload.
     *
     * @param data The array data to include in the success response
     */
    public MMSuccess(JSONArray data) {
        this.data = data;
    }

    /**
     * Creates a success result with no data payload.
     */
    public MMSuccess() {
        this.data = null;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    /**
     * Returns the data payload if present.
     *
     * @return The data object (JSONObject or JSONArray), or null
     */
    public Object getData() {
        return data;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put("success", true);

        if (data != null) {
            // Without data the "data" key is omitted, so a null JSONObject or JSONArray gives the
            // same output as success().
            result.put("data", data);
        }

        return result;
    }
}
