package com.zoho.commons.logquery.data;

import org.json.JSONArray;

/**
 * Ordered list of values backed by a JSON array. Index getters throw when the index is out of
 * range or the element holds another type. One-argument setters append at the end. Index setters
 * replace the element at that index, and an index past the end pads the gap with nulls. Every
 * setter returns the list so calls can chain. setMap and setList accept only values built by this
 * package.
 */
public interface LQList {

    /**
     * Gets the list size.
     *
     * @return  array length.
     */
    public int getLength();

    /**
     *
     * Gets the boolean value in the list.
     *
     * @param index the index
     *
     * @return  boolean value.
     */
    public boolean getBoolean(int index);


    /**
     * Gets the int value in the list.
     *
     * @param index the index
     *
     * @return  int value.
     */
    public int getInt(int index);

    /**
     * Gets the long value in the list.
     *
     * @param index the index
     *
     * @return  long value.
     */
    public Long getLong(int index);

    /**
     * Gets the string in the list.
     *
     * @param index the index
     *
     * @return  string value.
     */
    public String getString(int index);

    /**
     * Gets the map in the list.
     *
     * @param index the index
     *
     * @return  the lq Map.
     */
    public LQMapImpl getMap(int index);

    /**
     * Gets the internal list in the list.
     *
     * @param index index of list.
     *
     * @return  the lq list.
     */
    public LQListImpl getList(int index);

    /**
     * Set the boolean value in the list.
     *
     * @param val boolean value.
     *
     */
    public LQList setBoolean(boolean val);

    /**
     * Sets the int value in the list.
     *
     * @param val int value.
     *
     */
    public LQList setInt(int val);

    /**
     * Sets the long value in the list.
     *
     * @param val long value.
     *
     */
    public LQList setLong(long val);

    /**
     * Sets the string value in list.
     *
     * @param val string value.
     *
     */
    public LQList setString(String val);

    /**
     * Sets the lq map in the list.
     *
     * @param val lq map value.
     *
     */
    public LQList setMap(LQMap val);

    /**
     * Sets the lq list in the list.
     *
     * @param val list value.
     *
     */
    public LQList setList(LQList val);

    /**
     * Sets the boolean value in the list.
     *
     * @param  index the index.
     *
     * @param  val boolean value.
     *
     * @return  lq list value.
     */
    public LQList setBoolean(int index, boolean val);

    /**
     * Sets the int value in the list.
     *
     * @param  index the index.
     *
     * @param  val int value.
     *
     * @return  lq list value.
     */
    public LQList setInt(int index, int val);

    /**
     * Sets the long value in the list.
     *
     * @param  index the index.
     *
     * @param  val long value.
     *
     * @return  lq list value.
     */
    public LQList setLong(int index, long val);

    /**
     * Sets the string value in the list.
     *
     * @param  index the index.
     *
     * @param  val string value.
     *
     * @return  lq list value.
     */
    public LQList setString(int index, String val);

    /**
     * Sets the lq map in the list.
     *
     * @param  index the index.
     *
     * @param  val lq map value.
     *
     * @return  lq list value.
     */
    public LQList setMap(int index, LQMap val);

    /**
     * Sets the lq list in the list.
     *
     * @param  index the index.
     *
     * @param  val lq list value.
     *
     * @return  lq list value.
     */
    public LQList setList(int index, LQList val);

    /**
     * Creates an empty list instance.
     *
     * @return  empty lq list.
     */
    static LQList instance() {
        // Each call wraps a new, empty JSON array, so lists made here share no data.
        return new LQListImpl(new JSONArray());
    }
}
