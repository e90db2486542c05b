// Stand-in for the host persistence layer's Join: base table joined to a referenced table on
// pairs of columns (join type LEFT_JOIN or INNER_JOIN).
package com.adventnet.ds.query;

public class Join implements java.io.Serializable, Cloneable {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.criteria = null;
        this.joinType = joinType;
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = new String[0];
        this.referencedTableColumns = new String[0];
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public int getJoinType() {
        return joinType;
    }
}
