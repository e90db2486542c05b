// Stand-in for the host persistence layer's UnionQuery: two queries joined by UNION [ALL].
package com.adventnet.ds.query;

public interface UnionQuery extends Query {
    Query getLeftQuery();

    Query getRightQuery();

    boolean isRetainDuplicateRows();
}
