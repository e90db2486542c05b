/*
 * Extends the delete query with a required non-null primary table and an ordered list of further
 * tables to delete from.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ZCLDeleteQueryImpl extends DeleteQueryImpl {

    private final List<Table> tablesToBeDeleted = new ArrayList<>();

    public ZCLDeleteQueryImpl(String tableName) {
        super(Objects.requireNonNull(tableName));
    }

    public ZCLDeleteQueryImpl(Table table) {
        super(Objects.requireNonNull(table));
    }

    public void addTable(final Table table) {
        // Duplicates are found through List.contains, which uses Table.equals.
        if (this.tablesToBeDeleted.contains(table)) {
            throw new IllegalArgumentException("`" + table.getTableAlias() + "` table is already added to the ZCL Delete Query");
        }
        this.tablesToBeDeleted.add(table);
    }

    /**
     * Returns the internal list itself rather than a copy.
     */
    public List<Table> getTablesToBeDeleted() {
        return this.tablesToBeDeleted;
    }
}
