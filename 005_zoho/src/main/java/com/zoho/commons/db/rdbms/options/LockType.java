/*
 * Row-lock clauses a select can take, each mapped to the SQL suffix text appended to the query.
 */
package com.zoho.commons.db.rdbms.options;

public enum LockType {
    SHARED("LOCK IN SHARE MODE"),
    EXCLUSIVE("FOR UPDATE"),
    EXCLUSIVE_NOWAIT("FOR UPDATE NOWAIT"),
    EXCLUSIVE_SKIP_LOCKED("FOR UPDATE SKIP LOCKED"),
    /**
     * No lock clause is appended to the underlying query
     */
    NONE("");

    private String lockString;

    LockType(String lockString) {
        this.lockString = lockString;
    }

    /**
     * A space is prepended so the clause can be joined straight onto a query; NONE yields a lone
     * space.
     */
    public String getLockString() {
        return " " + lockString;
    }

}
