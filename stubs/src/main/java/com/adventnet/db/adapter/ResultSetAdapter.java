// Stand-in for the host persistence layer's ResultSetAdapter: the JDBC ResultSet behind a DataSet.
package com.adventnet.db.adapter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ResultSetAdapter {
    private final ResultSet resultSet;

    public ResultSetAdapter(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    /** The driver's java.sql.Types type of the column. */
    public int getColumnType(int columnIndex) throws SQLException {
        return resultSet.getMetaData().getColumnType(columnIndex);
    }
}
