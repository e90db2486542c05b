package com.zoho.commons.logquery.data;

import org.json.JSONObject;

/**
 * Read side of a log record. Getters throw when the key is missing or holds another type. Boxed
 * results are never null.
 */
public interface LogRecord {

    /**
     * Gets the boolean value .
     *
     * @param key the key
     *
     * @return  boolean value.
     */
    public boolean getBoolean(String key);


    /**
     * Gets the int value .
     *
     * @param key the key
     *
     * @return  int value.
     */
    public Integer getInt(String key);

    /**
     * Gets the string value .
     *
     * @param key the key
     *
     * @return  string value.
     */
    public String getString(String key);


    /**
     * Gets the long value .
     *
     * @param key key
     *
     * @return  long value.
     */
    public Long getLong(String key);

    /**
     * Gets the map value .
     *
     * @param key the key
     *
     * @return  lq map value.
     */
    public LQMap getMap(String key);

    /**
     * Gets the lq list value.
     *
     * @param key the key
     *
     * @return  lq list value.
     */
    public LQList getList(String key);

    /**
     * Creates an empty builder instance.
     *
     * @return  empty lq builder.
     */
    static LogRecordBuilder builder() {
        // Returns the implementation as a builder. Call build() after setting fields to view it as
        // a LogRecord.
        return new LogRecordImpl (new JSONObject());
    }

}
