package com.zoho.commons.db.rdbms.options;

public class WriteQueryOptions extends QueryOptions {

    /**
     * Sentinel for the default batch limit, meaning no write batch limit is applied.
     */
    public static final int IGNORE_WRITE_BATCH_LIMIT = -1;

    private Integer batchLimit = IGNORE_WRITE_BATCH_LIMIT;

    public Integer getBatchLimit() {
        return batchLimit;
    }

    public WriteQueryOptions setBatchLimit(Integer batchLimit) {
        this.batchLimit = batchLimit;
        return this;
    }
}
