/*
 * Captures one row of a classic EXPLAIN result read from a ZCDataSet, keeping each column in a
 * final field exposed through getters and as a JSON array. The constructor casts each value to its
 * expected type, so a dataset column holding another type fails with a ClassCastException when the
 * row is built.
 */
package com.zoho.commons.db.rdbms.explain;

import com.zoho.commons.db.rdbms.ZCDataSet;
import com.zoho.commons.db.rdbms.enums.ExplainResultColumn;
import com.zoho.commons.exception.sql.ZCLSQLException;

import org.json.JSONArray;

/**
 * Holds the Explain Row result of Query
 *
 */
public class ExplainRow {

    /**
     * Each field maps to one ExplainResultColumn; joinType holds the TYPE column, rowsToBeExamined
     * holds ROWS and filteredPercentage holds FILTERED.
     */
    private final Long selectId;
    private final String selectType;
    private final String tableName;
    private final String partitions;
    private final String joinType;
    private final String possibleKeys;
    private final String key;
    private final String keyLength;
    private final String ref;
    private final Long rowsToBeExamined;
    private final Double filteredPercentage;
    private final String extra;

    /**
     * Values are read by column name, and any ZCLSQLException from getValue is passed on to the
     * caller.
     */
    public ExplainRow(ZCDataSet zcDataSet) throws ZCLSQLException {
        selectId = (Long) zcDataSet.getValue(ExplainResultColumn.ID.getColumnName());
        selectType = (String) zcDataSet.getValue(ExplainResultColumn.SELECT_TYPE.getColumnName());
        tableName = (String) zcDataSet.getValue(ExplainResultColumn.TABLE.getColumnName());
        partitions = (String) zcDataSet.getValue(ExplainResultColumn.PARTITIONS.getColumnName());
        joinType = (String) zcDataSet.getValue(ExplainResultColumn.TYPE.getColumnName());
        possibleKeys = (String) zcDataSet.getValue(ExplainResultColumn.POSSIBLE_KEYS.getColumnName());
        key = (String) zcDataSet.getValue(ExplainResultColumn.KEY.getColumnName());
        keyLength = (String) zcDataSet.getValue(ExplainResultColumn.KEY_LEN.getColumnName());
        ref = (String) zcDataSet.getValue(ExplainResultColumn.REF.getColumnName());
        // The Long and Double casts require the dataset to return ROWS and FILTERED as those boxed
        // types; a null passes the cast and is kept as is.
        rowsToBeExamined = (Long) zcDataSet.getValue(ExplainResultColumn.ROWS.getColumnName());
        filteredPercentage = (Double) zcDataSet.getValue(ExplainResultColumn.FILTERED.getColumnName());
        extra = (String) zcDataSet.getValue(ExplainResultColumn.EXTRA.getColumnName());
    }

    public Long getSelectId() {
        return selectId;
    }

    public String getSelectType() {
        return selectType;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPartitions() {
        return partitions;
    }

    public String getJoinType() {
        return joinType;
    }

    public String getPossibleKeys() {
        return possibleKeys;
    }

    public String getKey() {
        return key;
    }

    public String getKeyLength() {
        return keyLength;
    }

    public String getRef() {
        return ref;
    }

    public Long getRowsToBeExamined() {
        return rowsToBeExamined;
    }

    public Double getFilteredPercentage() {
        return filteredPercentage;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Values go in the same fixed order as the constructor reads them, id first and extra last, so
     * consumers depend on position rather than keys; a null field still takes its slot, keeping
     * later indexes in place.
     */
    public JSONArray toJSONArray() {
        return new JSONArray().put(selectId).put(selectType).put(tableName).put(partitions).put(joinType).put(possibleKeys).put(key).put(keyLength).put(ref).put(rowsToBeExamined).put(filteredPercentage).put(extra);
    }


}
