// Stand-in for the host's read-replica data source (bean "SlaveDataSource"): read-only connections
// to the same server as RelationalAPI, never the thread's transaction connection.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

public class SlaveDataSource {
    public Connection getConnection() throws SQLException {
        Connection conn = RelationalAPI.getInstance().openConnection();
        conn.setReadOnly(true);
        return conn;
    }
}
