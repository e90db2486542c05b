/*
 * Keyed view over a JSONObject that serves as both record and builder: setters write into the
 * shared object and return this, and getters read from it. Nested maps and lists come back as
 * wrappers over the same nested JSON values. build() hands back this same object, so later setter
 * calls still change the built record.
 */
package com.zoho.commons.logquery.data;

import org.json.JSONObject;

public class LogRecordImpl implements LogRecordBuilder, LogRecord {

    private final JSONObject jsonObj;

    public LogRecordImpl( JSONObject lqLog ) {
        this.jsonObj = lqLog;
    }

    public boolean getBoolean(String key) {
        // Each getter throws org.json's JSONException when the key is absent or its value can't be
        // converted.
        return jsonObj.getBoolean (key);
    }

    public Integer getInt(String key) {
        return jsonObj.getInt (key);
    }

    public String getString(String key) {
        return jsonObj.getString (key);
    }

    public Long getLong(String key) {
        return jsonObj.getLong (key);
    }

    public LQMap getMap(String key) {
        return new LQMapImpl (jsonObj.getJSONObject (key));
    }

    public LQList getList(String key) {
        return new LQListImpl (jsonObj.getJSONArray (key));
    }

    public JSONObject getJsonObject() {
        return jsonObj;
    }

    public LogRecordImpl setBoolean(String key, boolean val) {
        jsonObj.put (key, val);
        return this;
    }

    @Override
    public LogRecord build() {
        return LogRecordBuilder.super.build();
    }

    public LogRecordImpl setInt(String key, int val) {
        jsonObj.put (key, val);
        return this;
    }

    public LogRecordImpl setLong(String key, long val) {
        jsonObj.put (key, val);
        return this;
    }

    public LogRecordImpl setString(String key, String val) {
        jsonObj.put (key, val);
        return this;
    }

    public LogRecordImpl setMap(String key, LQMap val) {
        // val must be an LQMapImpl; its backing JSONObject is stored itself, so later edits
        // through val show in this record.
        jsonObj.put (key, ((LQMapImpl)val).getJsonObject());
        return this;
    }

    public LogRecordImpl setList(String key, LQList val) {
        jsonObj.put (key, ((LQListImpl)val).getJsonArray());
        return this;
    }
}
