/*
 * Select options that add a lock clause and a data source; by default no lock is taken and the
 * master data source is used.
 */
package com.zoho.commons.db.rdbms.options;

import com.zoho.commons.db.rdbms.DataSource;

public class SelectQueryOptions extends QueryOptions {

    private LockType lockType = LockType.NONE;
    private DataSource dataSource = DataSource._MASTER;

    public LockType getLockType() {
        return lockType;
    }

    public QueryOptions setLockType(LockType lockType) {
        this.lockType = lockType;
        return this;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public SelectQueryOptions setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        return this;
    }
}
