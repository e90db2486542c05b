/*
 * Holds one formatted row of an EXPLAIN ANALYZE plan: iterator name, table, index, condition,
 * time, row count and loops. The constructor and setters are package-private, so rows are filled
 * by code in this package, such as the MySQL parser, and read elsewhere through the public getters
 * or toJSONObject.
 */
package com.zoho.commons.db.rdbms.explain;

import org.json.JSONObject;

public class ExplainAnalyzeRow {

    /**
     * Text fields default to "-", so a field the parser never sets still shows a placeholder in
     * the JSON rather than null.
     */
    private String iteratorName = "-";
    private String tableName = "-";
    private String indexName = "-";
    private String condition = "-";
    private double actualTime = 0;
    private double noOfRows = 0;
    private int loops = 0;
    /**
     * The second actual-time figure from the plan line; the parser multiplies it by loops when
     * summing child time for the parent row, and it is not written by toJSONObject.
     */
    private double rawTime = 0;

    ExplainAnalyzeRow() {
    }

    public double getActualTime() {
        return actualTime;
    }

    public double getNoOfRows() {
        return noOfRows;
    }

    public int getLoops() {
        return loops;
    }

    public String getIteratorName() {
        return iteratorName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getCondition() {
        return condition;
    }

    double getRawTime() {
        return rawTime;
    }

    void setRawTime(double rawTime) {
        this.rawTime = rawTime;
    }

    void setIteratorName(String iteratorName) {
        this.iteratorName = iteratorName;
    }

    void setTableName(String tableName) {
        this.tableName = tableName;
    }

    void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    void setCondition(String condition) {
        this.condition = condition;
    }

    void setActualTime(double actualTime) {
        this.actualTime = actualTime;
    }

    void setNoOfRows(double noOfRows) {
        this.noOfRows = noOfRows;
    }

    void setLoops(int loops) {
        this.loops = loops;
    }

    /**
     * TotalTime carries actualTime, which the parser computes as time times loops minus nested
     * child time, clamped at zero and rounded to three decimals.
     */
    public JSONObject toJSONObject() {
        JSONObject explainAnalyzeRowJson = new JSONObject();
        explainAnalyzeRowJson.put("IteratorName", getIteratorName());
        explainAnalyzeRowJson.put("TableName", getTableName());
        explainAnalyzeRowJson.put("IndexName", getIndexName());
        explainAnalyzeRowJson.put("Condition", getCondition());
        explainAnalyzeRowJson.put("TotalTime", getActualTime());
        explainAnalyzeRowJson.put("NoOfRows", getNoOfRows());
        explainAnalyzeRowJson.put("Loops", getLoops());
        return explainAnalyzeRowJson;
    }

}
