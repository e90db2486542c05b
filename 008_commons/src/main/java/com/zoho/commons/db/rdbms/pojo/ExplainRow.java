/*
 * Copies one row of EXPLAIN output out of a ZCDataSet into final fields, using the column names
 * from ExplainResultColumn as lookup keys. The constructor reads every value once, and the getters
 * return the stored values. toJSONArray writes the twelve values in the same order as
 * ExplainResultColumn.COLUMN_NAMES_AS_JSON_ARR, so the two arrays can be paired as data and
 * header.
 */
package com.zoho.commons.db.rdbms.pojo;

import com.zoho.commons.db.rdbms.ZCDataSet;
import com.zoho.commons.db.rdbms.enums.ExplainResultColumn;
import com.zoho.commons.exception.sql.ZCLSQLException;

import org.json.JSONArray;

public class ExplainRow
{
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
     * Each value is cast to its expected Java type. A null passes through unchanged, but a value
     * of another type throws ClassCastException. Any ZCLSQLException from getValue propagates to
     * the caller.
     */
    public ExplainRow(final ZCDataSet zcDataSet) throws ZCLSQLException
    {
        // The id is cast to Long, so the data set must return it as a Long and not as an Integer.
        selectId = (Long) zcDataSet.getValue(ExplainResultColumn.ID.getColumnName());
        selectType = (String) zcDataSet.getValue(ExplainResultColumn.SELECT_TYPE.getColumnName());
        tableName = (String) zcDataSet.getValue(ExplainResultColumn.TABLE.getColumnName());
        partitions = (String) zcDataSet.getValue(ExplainResultColumn.PARTITIONS.getColumnName());
        joinType = (String) zcDataSet.getValue(ExplainResultColumn.TYPE.getColumnName());
        possibleKeys = (String) zcDataSet.getValue(ExplainResultColumn.POSSIBLE_KEYS.getColumnName());
        key = (String) zcDataSet.getValue(ExplainResultColumn.KEY.getColumnName());
        keyLength = (String) zcDataSet.getValue(ExplainResultColumn.KEY_LEN.getColumnName());
        ref = (String) zcDataSet.getValue(ExplainResultColumn.REF.getColumnName());
        // Only the row count is read as Long and only the filtered value as Double. Every other
        // column is expected to be a String.
        rowsToBeExamined = (Long) zcDataSet.getValue(ExplainResultColumn.ROWS.getColumnName());
        filteredPercentage = (Double) zcDataSet.getValue(ExplainResultColumn.FILTERED.getColumnName());
        extra = (String) zcDataSet.getValue(ExplainResultColumn.EXTRA.getColumnName());
    }


    public Long getSelectId()
    {
        return selectId;
    }

    public String getSelectType()
    {
        return selectType;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getPartitions()
    {
        return partitions;
    }

    public String getJoinType()
    {
        return joinType;
    }

    public String getPossibleKeys()
    {
        return possibleKeys;
    }

    public String getKey()
    {
        return key;
    }

    public String getKeyLength()
    {
        return keyLength;
    }

    public String getRef()
    {
        return ref;
    }

    public Long getRowsToBeExamined()
    {
        return rowsToBeExamined;
    }

    public Double getFilteredPercentage()
    {
        return filteredPercentage;
    }

    public String getExtra()
    {
        return extra;
    }

    /**
     * The order must stay aligned with COLUMN_NAMES_AS_JSON_ARR. Position 0 is selectId under
     * "id", position 9 is rowsToBeExamined under "rows", and position 11 is extra under "Extra".
     */
    public JSONArray toJSONArray() {
        return new JSONArray().put(selectId).put(selectType).put(tableName)
                .put(partitions).put(joinType).put(possibleKeys).put(key).put(keyLength)
                .put(ref).put(rowsToBeExamined).put(filteredPercentage).put(extra);
    }
}
