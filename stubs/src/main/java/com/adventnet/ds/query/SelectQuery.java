// Stand-in for the host persistence layer's SelectQuery: tables, joins, select columns, criteria,
// sort and group columns, range and the row-lock flag.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
    List<Table> getTableList();

    void addTable(Table table);

    List<Column> getSelectColumns();

    void addSelectColumn(Column column);

    void addSelectColumns(List<Column> columns);

    void removeSelectColumn(Column column);

    List<Join> getJoins();

    void addJoin(Join join);

    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    List<SortColumn> getSortColumns();

    void addSortColumn(SortColumn sortColumn);

    List<Column> getGroupByColumns();

    void addGroupByColumn(Column column);

    Range getRange();

    void setRange(Range range);

    boolean getLockStatus();

    void setLock(boolean lock);

    boolean isDistinct();

    void setDistinct(boolean distinct);
}
