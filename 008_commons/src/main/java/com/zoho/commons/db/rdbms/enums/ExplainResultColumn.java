/*
 * Names the columns of an EXPLAIN result. ExplainRow uses these names to read each value, and the
 * JSON array here lists them in the same order that ExplainRow.toJSONArray writes its values.
 */
package com.zoho.commons.db.rdbms.enums;

import org.json.JSONArray;

public enum ExplainResultColumn
{
    ID("id"),
    SELECT_TYPE("select_type"),
    TABLE("table"),
    PARTITIONS("partitions"),
    TYPE("type"),
    POSSIBLE_KEYS("possible_keys"),
    KEY("key"),
    KEY_LEN("key_len"),
    REF("ref"),
    ROWS("rows"),
    FILTERED("filtered"),
    EXTRA("Extra");
    private final String columnName;
    /**
     * Follows declaration order, so index 0 is "id" and index 11 is "Extra". Changing this order,
     * or the order in ExplainRow.toJSONArray, breaks their position-by-position pairing.
     */
    public static final JSONArray COLUMN_NAMES_AS_JSON_ARR = new JSONArray().put(ID.getColumnName())
            .put(SELECT_TYPE.getColumnName()).put(TABLE.getColumnName()).put(PARTITIONS.getColumnName())
            .put(TYPE.getColumnName()).put(POSSIBLE_KEYS.getColumnName()).put(KEY.getColumnName())
            .put(KEY_LEN.getColumnName()).put(REF.getColumnName()).put(ROWS.getColumnName()).
            put(FILTERED.getColumnName()).put(EXTRA.getColumnName());

    ExplainResultColumn(final String columnName) {
        this.columnName = columnName;
    }
    public String getColumnName() {
        return columnName;
    }

}
