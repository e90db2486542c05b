// Stand-in for the host persistence layer's Column: a table column, optionally wrapped in an
// aggregate (function codes below), with an alias and its java.sql.Types type / data type name.
package com.adventnet.ds.query;

import java.util.Objects;

public class Column implements java.io.Serializable, Cloneable {
    public static final int NONE = 0;
    public static final int DISTINCT = 1;
    public static final int COUNT = 2;
    public static final int MIN = 3;
    public static final int MAX = 4;
    public static final int SUM = 5;
    public static final int AVG = 6;

    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private int function = NONE;
    private Column column;
    private int type = java.sql.Types.OTHER;
    private String dataType;

    protected Column() {
    }

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    private Column wrap(int functionCode) {
        Column c = new Column(tableAlias, columnName);
        c.function = functionCode;
        c.column = this;
        return c;
    }

    public Column distinct() {
        return wrap(DISTINCT);
    }

    public Column count() {
        return wrap(COUNT);
    }

    public Column maximum() {
        return wrap(MAX);
    }

    public Column summation() {
        return wrap(SUM);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    /** 0 none, 1 DISTINCT, 2 COUNT, 3 MIN, 4 MAX, 5 SUM, 6 AVG. */
    public int getFunction() {
        return function;
    }

    /** The wrapped column of an aggregate, else null. */
    public Column getColumn() {
        return column;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Column c = (Column) o;
        return function == c.function && Objects.equals(tableAlias, c.tableAlias) && Objects.equals(columnName, c.columnName)
                && Objects.equals(columnAlias, c.columnAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias, columnName, columnAlias, function);
    }

    @Override
    public String toString() {
        return (tableAlias == null ? "" : tableAlias + ".") + columnName;
    }
}
