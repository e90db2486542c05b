// Stand-in for the host persistence layer's UpdateQueryImpl: plain holder of an update's parts.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<Column, Object> updateColumns = new LinkedHashMap<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public Map<Column, Object> getUpdateColumns() {
        return updateColumns;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(Column.getColumn(tableName, columnName), value);
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }
}
