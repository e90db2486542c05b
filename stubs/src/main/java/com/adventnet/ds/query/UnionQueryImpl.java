// Stand-in for the host persistence layer's UnionQueryImpl: plain holder of a union's parts.
package com.adventnet.ds.query;

public class UnionQueryImpl implements UnionQuery {
    private final Query leftQuery;
    private final Query rightQuery;
    private final boolean retainDuplicateRows;

    public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean retainDuplicateRows) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicateRows = retainDuplicateRows;
    }

    @Override
    public Query getLeftQuery() {
        return leftQuery;
    }

    @Override
    public Query getRightQuery() {
        return rightQuery;
    }

    @Override
    public boolean isRetainDuplicateRows() {
        return retainDuplicateRows;
    }
}
