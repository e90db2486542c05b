/*
 * Stand-in for the host connection pool's JDBC statement wrapper
 * (com.zoho.cp.instrument.WrappedStatement): passes SQL to the wrapped statement and keeps the
 * batched SQL in batchQueries, which the agent reads; each run is recorded as an SQL call.
 */
package com.zoho.cp.instrument;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

public class WrappedStatement implements AutoCloseable {
    private final Statement statement;
    protected LinkedList<String> batchQueries = new LinkedList<>();

    public WrappedStatement(Statement statement) {
        this.statement = statement;
    }

    public boolean execute(String sql) throws SQLException {
        return SqlCallRecorder.record(() -> statement.execute(sql));
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        return SqlCallRecorder.record(() -> statement.executeQuery(sql));
    }

    public int executeUpdate(String sql) throws SQLException {
        return SqlCallRecorder.record(() -> statement.executeUpdate(sql));
    }

    public void addBatch(String sql) throws SQLException {
        statement.addBatch(sql);
        batchQueries.add(sql);
    }

    public int[] executeBatch() throws SQLException {
        try {
            return SqlCallRecorder.record(statement::executeBatch);
        } finally {
            batchQueries.clear();
        }
    }

    @Override
    public void close() throws SQLException {
        statement.close();
    }
}
