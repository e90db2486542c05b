// Stand-in for the host persistence layer's WritableDataObject: the DataObject implementation.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WritableDataObject implements DataObject {
    private final Map<String, List<Row>> rows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> tableOrder = new ArrayList<>();

    public WritableDataObject() {
    }

    @Override
    public Row getRow(String tableName) {
        List<Row> list = rows.get(tableName);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Iterator<Row> getRows(String tableName) {
        List<Row> list = rows.get(tableName);
        return list == null ? Collections.emptyIterator() : new ArrayList<>(list).iterator();
    }

    @Override
    public Iterator get(String tableName, String columnName) {
        List<Object> values = new ArrayList<>();
        for (Iterator<Row> it = getRows(tableName); it.hasNext(); ) {
            values.add(it.next().get(columnName));
        }
        return values.iterator();
    }

    @Override
    public void addRow(Row row) {
        rows.computeIfAbsent(row.getTableName(), t -> {
            tableOrder.add(t);
            return new ArrayList<>();
        }).add(row);
    }

    @Override
    public List<String> getTableNames() {
        return new ArrayList<>(tableOrder);
    }

    @Override
    public boolean isEmpty() {
        return tableOrder.isEmpty();
    }

    @Override
    public String toString() {
        Map<String, List<Row>> ordered = new LinkedHashMap<>();
        tableOrder.forEach(t -> ordered.put(t, rows.get(t)));
        return ordered.toString();
    }
}
