// Stand-in for the host persistence layer's DeleteQuery: base table, joins and criteria.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery extends Query {
    String getTableName();

    List<Table> getTableList();

    List<Join> getJoins();

    void addJoin(Join join);

    Criteria getCriteria();

    void setCriteria(Criteria criteria);
}
