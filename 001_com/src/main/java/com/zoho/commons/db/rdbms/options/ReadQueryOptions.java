/*
 * Keeps the read settings as plain mutable fields: each setter overwrites one field and returns
 * this object, so calls chain, and the query builders read the values back through the getters.
 */
package com.zoho.commons.db.rdbms.options;

import com.zoho.commons.db.rdbms.DataSource;

/**
 * Options shared by reads (select and union): lock type, data source and straight join. Setters
 * return this object, so subclasses may narrow the return type with a cast.
 */
public abstract class ReadQueryOptions extends QueryOptions
{
    /**
     * Defaults are no lock, the master data source and no straight join.
     */
    private LockType lockType = LockType.NONE;
    private DataSource dataSource = DataSource._MASTER;
    private boolean straightJoin = false;

    public LockType getLockType()
    {
        return lockType;
    }

    public ReadQueryOptions setLockType(final LockType lockType)
    {
        // No null check: a null lock type is stored and later returned as is.
        this.lockType = lockType;
        return this;
    }

    public DataSource getDataSource()
    {
        return dataSource;
    }

    public ReadQueryOptions setDataSource(final DataSource dataSource)
    {
        // Likewise a null data source is stored unchanged.
        this.dataSource = dataSource;
        return this;
    }

    public boolean hasStraightJoin() {
        return straightJoin;
    }

    /**
     * This only switches the flag on. Nothing here turns it off again.
     */
    public ReadQueryOptions addStraightJoin()
    {
        this.straightJoin = true;
        return this;
    }
}
