package com.zoho.commons.logquery.data;

public interface LogRecordBuilder {

    /**
     * Sets the int value.
     *
     * @param key key
     * @param val value
     */
    public LogRecordBuilder setInt(String key, int val);

    /**
     * Sets the boolean value.
     *
     * @param key key
     * @param val value
     */
    public LogRecordBuilder setBoolean(String key, boolean val);

    /**
     * Sets the string value.
     *
     * @param key  key
     * @param val  value
     */
    public LogRecordBuilder setString(String key, String val);

    /**
     * Sets the long value.
     *
     * @param key key
     * @param val value
     */
    public LogRecordBuilder setLong(String key, long val);

    /**
     * Sets the LQ map value.
     *
     * @param key key
     * @param val value
     */
    public LogRecordBuilder setMap(String key, LQMap val);

    /**
     * Sets the LQ list value.
     *
     * @param key key
     * @param val value
     */
    public LogRecordBuilder setList(String key, LQList val);

    /**
     * Returns this same object, not a copy. The cast only works when the implementation also
     * implements LogRecord. Setter calls made afterwards still change the built record.
     */
    public default LogRecord build() {
        return (LogRecord) this;
    }
}
