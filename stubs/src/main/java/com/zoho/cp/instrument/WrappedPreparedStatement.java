/*
 * Stand-in for the host connection pool's JDBC prepared-statement wrapper
 * (com.zoho.cp.instrument.WrappedPreparedStatement): keeps its SQL in the field query, which the
 * agent reads; each run is recorded as an SQL call.
 */
package com.zoho.cp.instrument;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class WrappedPreparedStatement implements AutoCloseable {
    protected String query;
    private final PreparedStatement statement;

    public WrappedPreparedStatement(Connection connection, String query) throws SQLException {
        this.query = query;
        this.statement = connection.prepareStatement(query);
    }

    public void setObject(int parameterIndex, Object value) throws SQLException {
        statement.setObject(parameterIndex, value);
    }

    public boolean execute() throws SQLException {
        return SqlCallRecorder.record(statement::execute);
    }

    public ResultSet executeQuery() throws SQLException {
        return SqlCallRecorder.record(statement::executeQuery);
    }

    public int executeUpdate() throws SQLException {
        return SqlCallRecorder.record(statement::executeUpdate);
    }

    @Override
    public void close() throws SQLException {
        statement.close();
    }
}
