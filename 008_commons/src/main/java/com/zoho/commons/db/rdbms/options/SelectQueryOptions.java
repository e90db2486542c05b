/*
 * Holds the options for a SELECT: the row lock type, the data source and a straight-join flag.
 * Each setter returns the object so calls can be chained.
 */
package com.zoho.commons.db.rdbms.options;

import com.zoho.commons.db.rdbms.DataSource;

public class SelectQueryOptions extends QueryOptions
{
    /**
     * By default there is no lock, the _MASTER data source is used and straight join is off.
     */
    private LockType lockType = LockType.NONE;
    private DataSource dataSource = DataSource._MASTER;
    private boolean straightJoin = false;

    public LockType getLockType()
    {
        return lockType;
    }

    /**
     * Returns the QueryOptions base type, so chaining setDataSource or addStraightJoin after this
     * call needs a cast.
     */
    public QueryOptions setLockType(final LockType lockType)
    {
        this.lockType = lockType;
        return this;
    }

    public DataSource getDataSource()
    {
        return dataSource;
    }

    public SelectQueryOptions setDataSource(final DataSource dataSource)
    {
        this.dataSource = dataSource;
        return this;
    }

    public boolean hasStraightJoin() {
        return straightJoin;
    }

    /**
     * The flag only turns on here, and no method turns it back off.
     */
    public SelectQueryOptions addStraightJoin()
    {
        this.straightJoin = true;
        return this;
    }
}
