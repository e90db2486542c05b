/*
 * Wraps an org.json JSONArray as an LQList, so every read and write goes straight to that array.
 * Getters call the array's typed getters, and getMap/getList wrap nested elements in new
 * LQMapImpl/LQListImpl views over the same nested objects. Single-argument setters append, indexed
 * setters overwrite or extend, and each returns this for chaining.
 */
package com.zoho.commons.logquery.data;

import org.json.JSONArray;

public class LQListImpl implements LQList {

    /**
     * Backing array as handed in, stored by reference and not copied, so changes made to it
     * elsewhere show through this list.
     */
    private final JSONArray jsonArr;

    LQListImpl ( JSONArray jsonArr ) {
        this.jsonArr = jsonArr;
    }

    @Override
    public int getLength() {
        return jsonArr.length();
    }

    @Override
    public boolean getBoolean(int index) {
        return jsonArr.getBoolean(index);
    }

    @Override
    public int getInt(int index) {
        return jsonArr.getInt(index);
    }

    @Override
    public Long getLong(int index) {
        // The array's long result is boxed into a Long; like the other getters, a missing or
        // non-convertible element raises org.json's JSONException.
        return jsonArr.getLong(index);
    }

    @Override
    public String getString(int index) {
        return jsonArr.getString(index);
    }

    @Override
    public LQMapImpl getMap(int index) {
        return new LQMapImpl (jsonArr.getJSONObject(index));
    }

    @Override
    public LQListImpl getList(int index) {
        return new LQListImpl (jsonArr.getJSONArray(index));
    }

    public JSONArray getJsonArray() {
        return jsonArr;
    }

    public LQList setBoolean(boolean val) {
        jsonArr.put (val);
        return this;
    }

    public LQList setInt(int val) {
        jsonArr.put (val);
        return this;
    }

    public LQList setLong(long val) {
        jsonArr.put (val);
        return this;
    }

    public LQList setString(String val) {
        jsonArr.put(val);
        return this;
    }

    public LQList setMap(LQMap val) {
        // The argument must be an LQMapImpl; any other LQMap implementation fails this cast with
        // ClassCastException.
        jsonArr.put (((LQMapImpl)val).getJsonObject());
        return this;
    }

    public LQList setList(LQList val) {
        jsonArr.put (((LQListImpl)val).getJsonArray());
        return this;
    }

    @Override
    public LQList setBoolean(int index, boolean val) {
        // Per org.json, an index past the end pads the gap with nulls, e.g. index 3 on a 1-element
        // array gives length 4; a negative index throws JSONException.
        jsonArr.put(index, val);
        return this;
    }

    public LQList setInt(int index, int val) {
        jsonArr.put(index, val);
        return this;
    }

    @Override
    public LQList setLong(int index, long val) {
        jsonArr.put(index, val);
        return this;
    }

    @Override
    public LQList setString(int index, String val) {
        jsonArr.put(index, val);
        return this;
    }

    @Override
    public LQList setMap(int index, LQMap val) {
        jsonArr.put (index, ((LQMapImpl)val).getJsonObject());
        return this;
    }

    @Override
    public LQList setList(int index, LQList val) {
        jsonArr.put (index, ((LQListImpl)val).getJsonArray());
        return this;
    }
}
