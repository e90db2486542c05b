/*
 * Base for per-query options, holding an ordered, mutable list of optimizer hints that subclasses
 * share.
 */
package com.zoho.commons.db.rdbms.options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class QueryOptions {

    private final List<QueryHint> queryHints = new ArrayList<>();

    public List<QueryHint> getQueryHints() {
        return queryHints;
    }

    public QueryOptions addQueryOptimizerHints (QueryHint... optimizerHints) {
        // Hints are appended in argument order and duplicates are kept; this returns the base
        // type, so chaining loses the subclass.
        Collections.addAll(queryHints, optimizerHints);
        return this;
    }
}
