// Stand-in for the host persistence layer's TableDefinition: columns (looked up case-insensitively)
// and primary key of one table.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
    private final String tableName;
    private final List<ColumnDefinition> columns = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void addColumnDefinition(ColumnDefinition columnDefinition) {
        columns.add(columnDefinition);
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columns) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }
}
