// Stand-in for the host persistence layer's DeleteQueryImpl: plain holder of a delete's parts.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
    private final List<Table> tables = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this(Table.getTable(tableName));
    }

    public DeleteQueryImpl(Table table) {
        tables.add(table);
    }

    @Override
    public String getTableName() {
        return tables.get(0).getTableName();
    }

    @Override
    public List<Table> getTableList() {
        return tables;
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
}
