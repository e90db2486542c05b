/*
 * Wraps a prepared statement on the master data source for inserts, updates and batched writes,
 * and turns each SQLException into a ZCLSQLException through handleException. A batch can flush
 * itself once a set number of rows has been added. For the "creator" module on MySQL, construction
 * saves the session's sql_mode and switches it to a strict mode. close() then puts the saved mode
 * back before the superclass closes, so both steps act on the same connection.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.SQLException;

public class WriteStatement extends Statement {

    /**
     * Rows per automatic flush; zero or less turns automatic flushing off.
     */
    private final int batchLimit;
    /**
     * Counts rows added while batchLimit is positive; it is never reset, which the modulo test
     * does not need.
     */
    private int batchCount;
    /**
     * Session sql_mode read at construction so close() can restore it; stays null outside the
     * creator-on-MySQL case.
     */
    private String sqlMode;

    protected WriteStatement(int batchLimit, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
        super(DataSource._MASTER, dbAccessInstance);
        this.batchLimit = batchLimit;
        // setSQLStrictMode reads the inherited conn and dbAccessInstance, so it must stay after
        // the super() call.
        setSQLStrictMode();
    }


    public int executeUpdate() throws ZCLSQLException {
        try {
            return QueryConstructor.REL_API.executeUpdate(ps);
        } catch (SQLException ex) {
            throw this.handleException(ex);
        }
    }

    public void addBatch() throws ZCLSQLException {
        try {
            ps.addBatch();
            // With batchLimit 3, the 3rd, 6th and 9th calls run and clear the pending batch;
            // leftover rows still need an explicit executeBatch().
            if(batchLimit > 0 && ++batchCount % batchLimit == 0) {
                this.executeBatch();
                this.clearBatch();
            }
        } catch (SQLException ex) {
            throw this.handleException(ex);
        }
    }

    public int[] executeBatch() throws ZCLSQLException {
        try {
            int[] modifiedRowCount = QueryConstructor.REL_API.executeBatch(ps);
            // Clearing after execution lets the same statement gather the next batch without
            // sending old rows again.
            this.clearBatch();
            return modifiedRowCount;
        } catch (SQLException ex) {
            throw this.handleException(ex);
        }
    }

    public void clearBatch() throws ZCLSQLException {
        try {
            ps.clearBatch();
        } catch (SQLException ex) {
            throw this.handleException(ex);
        }
    }

    @Override
    public void close() throws ZCLSQLException {
        try {
            // A failed connection leaves dbAccessInstance null; only super.close() is left to run.
            if (this.dbAccessInstance != null && this.dbAccessInstance.getModuleName().equals("creator")) {
                if (RelAPIUtil.isMysqlDBType()) {
                    conn.execute("SET SESSION sql_mode = \""+ sqlMode + "\";");
                }
            }
        } catch (SQLException ex) {
            throw this.handleException(ex);
        } finally {
            super.close();
        }
    }
    private void setSQLStrictMode() throws ZCLSQLException {
        try {
            if (this.dbAccessInstance.getModuleName().equals("creator") && RelAPIUtil.isMysqlDBType()) {
                DataSet dataSet = conn.executeQuery("SELECT @@SESSION.sql_mode");
                try {
                    dataSet.next();
                    sqlMode = (String) dataSet.getValue(1);
                } finally {
                    dataSet.close();
                }
                // Examples: "STRICT_TRANS_TABLES,NO_ZERO_DATE" becomes
                // "STRICT_ALL_TABLES,NO_ZERO_DATE", "NO_ZERO_DATE" becomes
                // "NO_ZERO_DATE,STRICT_ALL_TABLES", and an empty mode becomes "STRICT_ALL_TABLES".
                String sqlModeToSet = sqlMode;
                String strictTransTablesMode = "STRICT_TRANS_TABLES";
                String strictAllTablesMode = "STRICT_ALL_TABLES";
                if (sqlModeToSet.contains(strictTransTablesMode)) {
                    sqlModeToSet = sqlModeToSet.replace(strictTransTablesMode, strictAllTablesMode);
                } else if(sqlModeToSet.length() >0) {
                    sqlModeToSet = sqlModeToSet + "," + strictAllTablesMode;
                } else {
                    sqlModeToSet = strictAllTablesMode;
                }
                conn.execute("SET SESSION sql_mode = \""+ sqlModeToSet + "\";");
            }
        } catch (SQLException | QueryConstructionException ex) {

            throw this.handleException(ex);
        }
    }

}
