/*
 * Select-specific query options. The parent's fluent setters are overridden only to narrow their
 * return type so chaining keeps this type, and per-column-alias lists of optimizer hints are added
 * for derived columns.
 */
package com.zoho.commons.db.rdbms.options;

import com.zoho.commons.db.rdbms.DataSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SelectQueryOptions extends ReadQueryOptions {

    private final Map<String, List<QueryHint>> derivedColumnQueryHints = new HashMap<>();

    @Override
    public SelectQueryOptions setDataSource(DataSource dataSource) {
        return (SelectQueryOptions) super.setDataSource(dataSource);
    }

    @Override
    public SelectQueryOptions addStraightJoin() {
        return (SelectQueryOptions) super.addStraightJoin();
    }
    @Override
    public SelectQueryOptions setLockType(LockType lockType) {
        return (SelectQueryOptions)super.setLockType(lockType);
    }

    /**
     * Returns the live map, so changes made by callers alter these options.
     */
    public Map<String, List<QueryHint>> getDerivedColumnQueryHints() {
        return derivedColumnQueryHints;
    }

    /**
     * Replaces any hints already stored under the same alias. The declared return type is
     * QueryOptions, so further chained calls see only that type.
     */
    public QueryOptions addDerivedColumnQueryHints(String columnAlias, QueryHint... optimizerHints) {
        derivedColumnQueryHints.put(columnAlias, Arrays.stream(optimizerHints).collect(Collectors.toList()));
        return this;
    }
}
