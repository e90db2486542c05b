/*
 * Base for prepared write statements, always bound to the master data source. It adds single
 * execution and batching through QueryConstructor.REL_API, with SQLExceptions converted by
 * handleException.
 */
package com.zoho.commons.db.rdbms;

import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.SQLException;

public class WriteStatement extends Statement {
    private final int batchLimit;
    /**
     * Counts every addBatch over the statement's life and is never reset.
     */
    private int batchCount;

    protected WriteStatement(int batchLimit, DBAccessAPI dbAccessAPI) throws ZCLSQLException{
        super(DataSource._MASTER, dbAccessAPI);
        this.batchLimit = batchLimit;
    }

    public int executeUpdate() throws ZCLSQLException{
        try {
            return QueryConstructor.REL_API.executeUpdate(ps);
        }
        catch(SQLException ex) {
            throw handleException(ex);
        }
    }

    public void addBatch() throws ZCLSQLException{
        try {
            ps.addBatch();
            // With batchLimit 100, the 100th, 200th and later multiples run the pending batch; a
            // limit of 0 or less never flushes automatically. Update counts from these automatic
            // flushes are discarded, so a later executeBatch returns only rows queued since the
            // last flush.
            if(batchLimit > 0 && ++batchCount % batchLimit == 0) {
                executeBatch();
                clearBatch();
            }
        }
        catch(SQLException ex) {
            throw handleException(ex);
        }
    }

    public int[] executeBatch() throws ZCLSQLException{
        try {
            int[] change = QueryConstructor.REL_API.executeBatch(ps);
            // Clears the batch after success so the statement can be filled again.
            clearBatch();
            return change;
        }
        catch(SQLException ex) {
            throw handleException(ex);
        }
    }

    public void clearBatch() throws ZCLSQLException{
        try {
            ps.clearBatch();
        }
        catch(SQLException ex) {
            throw handleException(ex);
        }
    }

    @Override
    public void close() throws ZCLSQLException{
        super.close();
    }

}
