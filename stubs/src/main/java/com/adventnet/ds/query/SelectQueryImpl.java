// Stand-in for the host persistence layer's SelectQueryImpl: plain holder of a select's parts.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final List<Table> tables = new ArrayList<>();
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private final List<Column> groupByColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private boolean lock;
    private boolean distinct;

    public SelectQueryImpl(Table table) {
        tables.add(table);
    }

    @Override
    public List<Table> getTableList() {
        return tables;
    }

    @Override
    public void addTable(Table table) {
        tables.add(table);
    }

    @Override
    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumns(List<Column> columns) {
        selectColumns.addAll(columns);
    }

    @Override
    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
        if (!tables.contains(join.getReferencedTable())) {
            tables.add(join.getReferencedTable());
        }
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public List<Column> getGroupByColumns() {
        return groupByColumns;
    }

    @Override
    public void addGroupByColumn(Column column) {
        groupByColumns.add(column);
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public boolean getLockStatus() {
        return lock;
    }

    @Override
    public void setLock(boolean lock) {
        this.lock = lock;
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public Object clone() {
        SelectQueryImpl copy = new SelectQueryImpl(tables.get(0));
        copy.tables.clear();
        copy.tables.addAll(tables);
        copy.selectColumns.addAll(selectColumns);
        copy.joins.addAll(joins);
        copy.sortColumns.addAll(sortColumns);
        copy.groupByColumns.addAll(groupByColumns);
        copy.criteria = criteria;
        copy.range = range;
        copy.lock = lock;
        copy.distinct = distinct;
        return copy;
    }
}
