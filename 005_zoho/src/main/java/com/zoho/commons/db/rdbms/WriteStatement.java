/*
 * Runs prepared write statements on the master connection, either one at a time or in batches that
 * are flushed automatically every batchLimit records. For the CPA module, construction reads the
 * session's sql_mode and switches it to strict-all-tables mode, and close restores the saved mode
 * before the superclass releases the connection. Subclasses assign the prepared statement after
 * this constructor has run.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.commons.exception.ZCLSQLException;

import java.sql.SQLException;

public class WriteStatement extends Statement {

    private final int batchLimit;
    private int batchCount; //number of records added to the batch so far
    /**
     * Holds sql_mode as read during construction; it stays null for modules other than CPA, and
     * only the CPA branch of close reads it.
     */
    private String sqlMode;

    protected WriteStatement(final int batchLimit, DBAccessAPI dbAccessInstance) throws ZCLSQLException {
        super(DataSource._MASTER, dbAccessInstance);
        this.batchLimit = batchLimit;
        setSQLStrictMode();
    }

    public int executeUpdate() throws ZCLSQLException {
        try {
            return QueryConstructionUtil.REL_API.executeUpdate(this.ps);
        } catch (SQLException e) {
            throw new ZCLSQLException(e);
        }
    }

    public void addBatch() throws ZCLSQLException {
        try {
            this.ps.addBatch();
            // A limit of zero or less turns off auto-flushing, so records pile up until
            // executeBatch is called.
            if(batchLimit > 0) {
                batchCount++;
                // With a limit of 100, the 100th, 200th and later multiples each trigger a flush,
                // because batchCount is never reset and the modulus keeps that cadence.
                if (batchCount % batchLimit == 0) {
                    this.executeBatch();
                    this.clearBatch();
                }
            }
        } catch (SQLException e) {
            throw new ZCLSQLException(e);
        }
    }

    public int[] executeBatch() throws ZCLSQLException {
        try {
            final int[] modifiedRowCount = QueryConstructionUtil.REL_API.executeBatch(this.ps);
            this.clearBatch();
            return modifiedRowCount;
        } catch (SQLException e) {
            throw new ZCLSQLException(e);
        }
    }

    public void clearBatch() throws ZCLSQLException {
        try {
            this.ps.clearBatch();
        } catch (SQLException e) {
            throw new ZCLSQLException(e);
        }
    }

    @Override
    public void close() throws ZCLSQLException {
        // Puts back the sql_mode captured in setSQLStrictMode before the superclass closes, so the
        // session does not keep the strict mode. A failed connection leaves dbAccessInstance null.
        if (dbAccessInstance != null && dbAccessInstance.getModuleName().equals("CPA")) {
            try {
                this.conn.execute("SET SESSION sql_mode = \"" + sqlMode + "\";");
            } catch (SQLException e) {
                throw new ZCLSQLException(e);
            } finally {
                super.close();
            }
        } else {
            super.close();
        }
    }

    /**
     * Must run after the superclass constructor has opened conn, and it saves the original mode
     * before changing it so that close can put it back.
     */
    private void setSQLStrictMode() throws ZCLSQLException {
        if (dbAccessInstance.getModuleName().equals("CPA")) {
            try {
                final DataSet dataSet = this.conn.executeQuery("SELECT @@SESSION.sql_mode");
                try {
                    dataSet.next();
                    sqlMode = (String) dataSet.getValue(1);
                } finally {
                    dataSet.close();
                }
                String sqlModeToSet = sqlMode;
                String strictTransTablesMode = "STRICT_TRANS_TABLES";
                String strictAllTablesMode = "STRICT_ALL_TABLES";
                // For example, "STRICT_TRANS_TABLES,NO_ZERO_DATE" becomes
                // "STRICT_ALL_TABLES,NO_ZERO_DATE", a mode without that flag gets
                // ",STRICT_ALL_TABLES" appended, and an empty mode becomes just STRICT_ALL_TABLES.
                if (sqlModeToSet.contains(strictTransTablesMode)) {
                    sqlModeToSet = sqlModeToSet.replace(strictTransTablesMode, strictAllTablesMode);
                } else if (sqlModeToSet.length() > 0) {
                    sqlModeToSet += "," + strictAllTablesMode;
                } else {
                    sqlModeToSet = strictAllTablesMode;
                }
                this.conn.execute("SET SESSION sql_mode = \"" + sqlModeToSet + "\";");
            } catch (SQLException | QueryConstructionException e) {
                throw new ZCLSQLException(e);
            }
        }

    }
}
