/*
 * Stand-in for the host connection pool's instrumentation hook: each statement run through the
 * wrappers is recorded as an SQL call (call id 4) on the host instrumentation's current request.
 */
package com.zoho.cp.instrument;

import com.zoho.instrument.Call;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

import java.sql.SQLException;

final class SqlCallRecorder {

    static final int SQL_CALL_ID = 4;

    interface SqlCall<T> {
        T run() throws SQLException;
    }

    private SqlCallRecorder() {
    }

    static <T> T record(SqlCall<T> call) throws SQLException {
        long start = System.currentTimeMillis();
        try {
            return call.run();
        } finally {
            Request request = InstrumentManager.getCurrentRequest();
            if (request != null) {
                request.addCall(new Call(SQL_CALL_ID, "SQL", System.currentTimeMillis() - start));
            }
        }
    }
}
