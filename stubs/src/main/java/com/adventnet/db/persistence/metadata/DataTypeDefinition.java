// Stand-in for the host persistence layer's DataTypeDefinition: a host data type name.
package com.adventnet.db.persistence.metadata;

public class DataTypeDefinition {
    private final String dataType;
    private final int sqlType;

    public DataTypeDefinition(String dataType, int sqlType) {
        this.dataType = dataType;
        this.sqlType = sqlType;
    }

    public String getDataType() {
        return dataType;
    }
}
