// Stand-in for the host persistence layer's ColumnDefinition: name, java.sql.Types type, host data
// type name, and the generator of an auto-generated column (else null).
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
    private final String tableName;
    private final String columnName;
    private final int sqlType;
    private final String dataType;
    private final UniqueValueGeneration uniqueValueGeneration;

    public ColumnDefinition(String tableName, String columnName, int sqlType, String dataType, UniqueValueGeneration uniqueValueGeneration) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.sqlType = sqlType;
        this.dataType = dataType;
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public int sqlType() {
        return sqlType;
    }

    public String getDataType() {
        return dataType;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }
}
