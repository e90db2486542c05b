// Stand-in for the host persistence layer's PrimaryKeyDefinition: the key columns in key order.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition {
    private final String name;
    private final List<String> columnList;

    public PrimaryKeyDefinition(String name, List<String> columnList) {
        this.name = name;
        this.columnList = columnList;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumnList() {
        return columnList;
    }
}
