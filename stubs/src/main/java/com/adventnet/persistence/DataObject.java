// Stand-in for the host persistence layer's DataObject: rows grouped by table.
package com.adventnet.persistence;

import java.util.Iterator;
import java.util.List;

public interface DataObject extends java.io.Serializable {
    /** First row of the table, or null. */
    Row getRow(String tableName);

    /** The table's rows (never null-padded join rows). */
    Iterator<Row> getRows(String tableName);

    /** The values of one column over the table's rows, in row order. */
    Iterator get(String tableName, String columnName);

    void addRow(Row row) throws DataAccessException;

    List<String> getTableNames();

    boolean isEmpty();
}
