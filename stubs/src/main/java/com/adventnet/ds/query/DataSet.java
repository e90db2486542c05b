// Stand-in for the host persistence layer's DataSet: wraps a JDBC ResultSet and its Statement
// (closing both, never the connection). Values are converted by the select column's type when
// the query is known.
package com.adventnet.ds.query;

import com.adventnet.db.adapter.ResultSetAdapter;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

public class DataSet implements AutoCloseable {
    private final ResultSetAdapter resultSetAdapter;
    private final Query query;
    private final List<Column> selectColumns;
    private final Statement statement;
    private boolean mariaDBExplain;

    public DataSet(ResultSet resultSet, Query query, List<Column> selectColumns, Statement statement) {
        this.resultSetAdapter = new ResultSetAdapter(resultSet);
        this.query = query;
        this.selectColumns = selectColumns;
        this.statement = statement;
    }

    public ResultSetAdapter getResultSetAdapter() {
        return resultSetAdapter;
    }

    public Query getQuery() {
        return query;
    }

    private ResultSet rs() {
        return resultSetAdapter.getResultSet();
    }

    public boolean next() throws SQLException {
        return rs().next();
    }

    public Object getValue(int columnIndex) throws SQLException {
        int type = Types.OTHER;
        if (selectColumns != null && columnIndex >= 1 && columnIndex <= selectColumns.size()) {
            Column column = selectColumns.get(columnIndex - 1);
            type = column.getFunction() == Column.COUNT ? Types.INTEGER : column.getType();
        }
        return type == Types.OTHER ? rs().getObject(columnIndex) : getValue(columnIndex, type);
    }

    public Object getValue(int columnIndex, int type) throws SQLException {
        ResultSet rs = rs();
        Object value;
        switch (type) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                value = rs.getInt(columnIndex);
                break;
            case Types.BIGINT:
                value = rs.getLong(columnIndex);
                break;
            case Types.BOOLEAN:
            case Types.BIT:
                value = rs.getBoolean(columnIndex);
                break;
            case Types.DOUBLE:
            case Types.FLOAT:
                value = rs.getDouble(columnIndex);
                break;
            case Types.REAL:
                value = rs.getFloat(columnIndex);
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
                value = rs.getString(columnIndex);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                value = rs.getBigDecimal(columnIndex);
                break;
            case Types.DATE:
                value = rs.getDate(columnIndex);
                break;
            case Types.TIME:
                value = rs.getTime(columnIndex);
                break;
            case Types.TIMESTAMP:
                value = rs.getTimestamp(columnIndex);
                break;
            default:
                value = rs.getObject(columnIndex);
        }
        return rs.wasNull() ? null : value;
    }

    /** Values are converted by the column's JDBC type (BIGINT, even unsigned, gives a Long). */
    public Object getValue(String columnLabel) throws SQLException {
        ResultSetMetaData md = metaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (md.getColumnLabel(i).equalsIgnoreCase(columnLabel)) {
                Object value = getValue(i, md.getColumnType(i));
                return mariaDBExplain && "rows".equals(columnLabel) && value != null ? Long.valueOf(value.toString()) : value;
            }
        }
        if (mariaDBExplain) {
            return null;
        }
        throw new SQLException("No column labelled " + columnLabel);
    }

    /**
     * Reads MariaDB's EXPLAIN result in the shape of MySQL's, which the program expects: the
     * "partitions" and "filtered" columns MariaDB lacks read as null and its text "rows" as a Long.
     */
    public DataSet asMySQLExplain() {
        mariaDBExplain = true;
        return this;
    }

    public String getColumnName(int columnIndex) throws SQLException {
        return metaData().getColumnLabel(columnIndex);
    }

    public int getColumnCount() throws SQLException {
        return metaData().getColumnCount();
    }

    public String getColumnDataType(int columnIndex) throws SQLException {
        if (selectColumns != null && columnIndex >= 1 && columnIndex <= selectColumns.size()
                && selectColumns.get(columnIndex - 1).getDataType() != null) {
            return selectColumns.get(columnIndex - 1).getDataType();
        }
        return metaData().getColumnTypeName(columnIndex);
    }

    public int getColumnType(int columnIndex) throws SQLException {
        if (selectColumns != null && columnIndex >= 1 && columnIndex <= selectColumns.size()) {
            Column column = selectColumns.get(columnIndex - 1);
            return column.getFunction() == Column.COUNT ? Types.INTEGER : column.getType();
        }
        return metaData().getColumnType(columnIndex);
    }

    private ResultSetMetaData metaData() throws SQLException {
        return rs().getMetaData();
    }

    @Override
    public void close() throws SQLException {
        try {
            rs().close();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
}
