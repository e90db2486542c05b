// Stand-in for the host persistence layer's UpdateQuery: table, column values (live map), joins
// and criteria.
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery extends Query {
    String getTableName();

    Map<Column, Object> getUpdateColumns();

    void setUpdateColumn(String columnName, Object value);

    List<Join> getJoins();

    void addJoin(Join join);

    Criteria getCriteria();

    void setCriteria(Criteria criteria);
}
