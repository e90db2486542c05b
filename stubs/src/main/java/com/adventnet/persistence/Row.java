// Stand-in for the host persistence layer's Row: one table row as column name -> value (names
// matched case-insensitively), remembering whether it is new and which columns changed.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Row implements java.io.Serializable {
    private final String tableName;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> changedColumns = new LinkedHashSet<>();
    private boolean fromDatabase;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
        changedColumns.add(columnName);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public String getString(String columnName) {
        Object v = values.get(columnName);
        return v == null ? null : v.toString();
    }

    public Long getLong(String columnName) {
        Object v = values.get(columnName);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Integer getInt(String columnName) {
        Object v = values.get(columnName);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    /** Column values in insertion order of the map (case-insensitive names). */
    public Map<String, Object> getValues() {
        return new LinkedHashMap<>(values);
    }

    public Set<String> getChangedColumns() {
        return changedColumns;
    }

    /** True for rows read from the database; false for rows built by the caller (to be inserted). */
    public boolean isFromDatabase() {
        return fromDatabase;
    }

    /** Marks the row as read from (or written to) the database and clears the change set. */
    public void markPersisted() {
        fromDatabase = true;
        changedColumns.clear();
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
