// Stand-in for the host persistence layer's SQL generator: renders query objects to SQL text for
// one dialect (identifier quoting and literal escaping come from the subclass). Values are written
// as escaped literals; QueryConstants.PREPARED_STMT_CONST renders as "?".
package com.adventnet.db.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SQLGenerator {

    private static final String[] AGGREGATES = {null, "DISTINCT", "COUNT", "MIN", "MAX", "SUM", "AVG"};

    /** Quotes one identifier for the dialect (or returns it as is). */
    protected abstract String quote(String identifier);

    /** Escapes the body of a string literal for the dialect (without the quotes). */
    protected String escapeString(String value) {
        return value.replace("'", "''");
    }

    /** Whether SET clauses name the column with its table (MySQL) or alone (Postgres). */
    protected boolean qualifySetColumns() {
        return false;
    }

    public String getDBSpecificTableName(String tableName) {
        return quote(tableName);
    }

    public String getDBSpecificColumnName(String columnName) {
        return quote(columnName);
    }

    // ---- SELECT / UNION ----

    public String getSQLForSelect(Query query) throws QueryConstructionException {
        if (query instanceof UnionQuery) {
            UnionQuery union = (UnionQuery) query;
            return getSQLForSelect(union.getLeftQuery()) + " UNION " + (union.isRetainDuplicateRows() ? "ALL " : "")
                    + getSQLForSelect(union.getRightQuery());
        }
        if (!(query instanceof SelectQuery)) {
            throw new QueryConstructionException("Unsupported query " + query);
        }
        SelectQuery sq = (SelectQuery) query;
        StringBuilder sql = new StringBuilder("SELECT ");
        if (sq.isDistinct()) {
            sql.append("DISTINCT ");
        }
        List<Column> columns = sq.getSelectColumns();
        if (columns.isEmpty()) {
            throw new QueryConstructionException("No select column in the query");
        }
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(formSelectColumn(columns.get(i)));
        }
        sql.append(" FROM ").append(formTableReferences(sq.getTableList().get(0), sq.getJoins()));
        if (sq.getCriteria() != null) {
            sql.append(" WHERE ").append(formCriteria(sq.getCriteria()));
        }
        if (!sq.getGroupByColumns().isEmpty()) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < sq.getGroupByColumns().size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(formColumn(sq.getGroupByColumns().get(i)));
            }
        }
        if (!sq.getSortColumns().isEmpty()) {
            sql.append(" ").append(getOrderByClause(sq.getSortColumns(), columns));
        }
        Range range = sq.getRange();
        if (range != null) {
            sql.append(" LIMIT ").append(range.getNumberOfObjects()).append(" OFFSET ").append(Math.max(0, range.getStartIndex() - 1));
        }
        if (sq.getLockStatus()) {
            sql.append(" FOR UPDATE");
        }
        return sql.toString();
    }

    protected String formSelectColumn(Column column) throws QueryConstructionException {
        String text = formColumn(column);
        if (column.getColumnAlias() != null) {
            text += " AS " + quote(column.getColumnAlias());
        }
        return text;
    }

    /** Renders a column reference, aggregate, function or operation (no alias). */
    protected String formColumn(Column column) throws QueryConstructionException {
        if (column instanceof Function) {
            Function f = (Function) column;
            StringBuilder sb = new StringBuilder(f.getFunctionName()).append("(");
            Object[] args = f.getFunctionArguments();
            for (int i = 0; i < args.length; i++) {
                sb.append(i == 0 ? "" : ", ").append(formValue(args[i]));
            }
            return sb.append(")").toString();
        }
        if (column instanceof Operation) {
            Operation op = (Operation) column;
            return "(" + formValue(op.getLHSArgument()) + " " + op.getOperation().getSymbol() + " " + formValue(op.getRHSArgument()) + ")";
        }
        if (column.getFunction() != Column.NONE) {
            String inner = formColumn(column.getColumn());
            return column.getFunction() == Column.DISTINCT ? "DISTINCT " + inner : AGGREGATES[column.getFunction()] + "(" + inner + ")";
        }
        if ("*".equals(column.getColumnName())) {
            return column.getTableAlias() == null ? "*" : quote(column.getTableAlias()) + ".*";
        }
        return column.getTableAlias() == null ? quote(column.getColumnName()) : quote(column.getTableAlias()) + "." + quote(column.getColumnName());
    }

    protected String formTable(Table table) {
        String text = quote(table.getTableName());
        return table.getTableAlias().equals(table.getTableName()) ? text : text + " " + quote(table.getTableAlias());
    }

    protected String formTableReferences(Table baseTable, List<Join> joins) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder(formTable(baseTable));
        for (Join join : joins) {
            sb.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(formTable(join.getReferencedTable())).append(" ON ");
            if (join.getCriteria() != null) {
                sb.append(formCriteria(join.getCriteria()));
                continue;
            }
            String[] base = join.getBaseTableColumns();
            String[] ref = join.getReferencedTableColumns();
            sb.append("(");
            for (int i = 0; i < base.length; i++) {
                sb.append(i == 0 ? "" : " AND ").append(quote(join.getBaseTableAlias())).append(".").append(quote(base[i])).append(" = ")
                        .append(quote(join.getReferencedTableAlias())).append(".").append(quote(ref[i]));
            }
            sb.append(")");
        }
        return sb.toString();
    }

    protected String getOrderByClause(List sortColumns, List selectColumns) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder("ORDER BY ");
        for (int i = 0; i < sortColumns.size(); i++) {
            SortColumn sc = (SortColumn) sortColumns.get(i);
            Column c = sc.getColumn();
            String name = c.getTableAlias() == null && c.getColumnName() != null ? quote(c.getColumnName()) : formColumn(c);
            sb.append(i == 0 ? "" : ", ").append(name).append(sc.isAscending() ? " ASC" : " DESC");
        }
        return sb.toString();
    }

    protected String getConstraintName(String name) {
        return quote(name);
    }

    // ---- criteria ----

    public String formCriteria(Criteria criteria) throws QueryConstructionException {
        String text;
        if (criteria.getOperator() != null) {
            text = "(" + formCriteria(criteria.getLeftCriteria()) + " " + criteria.getOperator() + " " + formCriteria(criteria.getRightCriteria()) + ")";
        } else {
            text = "(" + formComparison(criteria) + ")";
        }
        return criteria.isNegate() ? "(NOT " + text + ")" : text;
    }

    protected String formComparison(Criteria c) throws QueryConstructionException {
        String col = formColumn(c.getColumn());
        if (c.getNullComparator() != null) {
            return col + (c.getNullComparator().getComparator() == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
        }
        Object value = c.getValue();
        boolean lower = !c.isCaseSensitive() && isTextual(value);
        if (lower) {
            col = "LOWER(" + col + ")";
        }
        int cmp = c.getComparator();
        switch (cmp) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
                if (value == null) {
                    return col + (cmp == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
                }
                return col + (cmp == QueryConstants.EQUAL ? " = " : " <> ") + formOperand(value, lower);
            case QueryConstants.LIKE:
                return col + " LIKE " + formOperand(value, lower);
            case QueryConstants.NOT_LIKE:
                return col + " NOT LIKE " + formOperand(value, lower);
            case QueryConstants.GREATER_EQUAL:
                return col + " >= " + formOperand(value, lower);
            case QueryConstants.GREATER_THAN:
                return col + " > " + formOperand(value, lower);
            case QueryConstants.LESS_EQUAL:
                return col + " <= " + formOperand(value, lower);
            case QueryConstants.LESS_THAN:
                return col + " < " + formOperand(value, lower);
            case QueryConstants.IN:
            case QueryConstants.NOT_IN: {
                List<Object> values = toList(value);
                StringBuilder sb = new StringBuilder(col).append(cmp == QueryConstants.IN ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "" : ", ").append(formOperand(values.get(i), lower));
                }
                return sb.append(")").toString();
            }
            case QueryConstants.STARTS_WITH:
                return col + " LIKE " + formOperand(escapeLike(value) + "%", lower);
            case QueryConstants.ENDS_WITH:
                return col + " LIKE " + formOperand("%" + escapeLike(value), lower);
            case QueryConstants.CONTAINS:
                return col + " LIKE " + formOperand("%" + escapeLike(value) + "%", lower);
            case QueryConstants.NOT_CONTAINS:
                return col + " NOT LIKE " + formOperand("%" + escapeLike(value) + "%", lower);
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                List<Object> bounds = toList(value);
                if (bounds.size() != 2) {
                    throw new QueryConstructionException("BETWEEN needs two values, got " + bounds);
                }
                return col + (cmp == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ") + formOperand(bounds.get(0), lower)
                        + " AND " + formOperand(bounds.get(1), lower);
            }
            default:
                throw new QueryConstructionException("Unknown comparator " + cmp);
        }
    }

    private static boolean isTextual(Object value) {
        if (value instanceof String) {
            return true;
        }
        List<Object> values = value != null && (value.getClass().isArray() || value instanceof Collection) ? toList(value) : null;
        return values != null && !values.isEmpty() && values.get(0) instanceof String;
    }

    private static String escapeLike(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private String formOperand(Object value, boolean lower) throws QueryConstructionException {
        String text = formValue(value);
        return lower && !(value instanceof Column) ? "LOWER(" + text + ")" : text;
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** Renders a value as an escaped literal, "?" for the placeholder, or a column reference. */
    public String formValue(Object value) throws QueryConstructionException {
        if (value == QueryConstants.PREPARED_STMT_CONST) {
            return "?";
        }
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Column) {
            return formColumn((Column) value);
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        return "'" + escapeString(value.toString()) + "'";
    }

    // ---- INSERT / UPDATE / DELETE ----

    public String getSQLForInsert(String tableName, Map values) throws QueryConstructionException {
        StringBuilder cols = new StringBuilder();
        StringBuilder vals = new StringBuilder();
        Iterator<Map.Entry> it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = it.next();
            cols.append(getDBSpecificColumnName(columnName(e.getKey())));
            vals.append(formValue(e.getValue()));
            if (it.hasNext()) {
                cols.append(", ");
                vals.append(", ");
            }
        }
        return "INSERT INTO " + getDBSpecificTableName(tableName) + " (" + cols + ") VALUES (" + vals + ")";
    }

    /** "c1 = v1, c2 = v2" (no SET keyword); a placeholder value ends the clause with "?". */
    protected String formSetClauseForUpdate(String tableName, Map newValues) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry> it = newValues.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = it.next();
            String col = getDBSpecificColumnName(columnName(e.getKey()));
            sb.append(qualifySetColumns() ? getDBSpecificTableName(tableName) + "." + col : col).append(" = ").append(formValue(e.getValue()));
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    protected String formCriteriaForDelete(Criteria criteria) throws QueryConstructionException {
        return criteria == null ? "" : formCriteria(criteria);
    }

    private static String columnName(Object key) {
        return key instanceof Column ? ((Column) key).getColumnName() : String.valueOf(key);
    }

    public String getSQLForUpdate(UpdateQuery query) throws QueryConstructionException {
        return getSQLForUpdate(query.getTableName(), query.getJoins(), query.getUpdateColumns(), query.getCriteria());
    }

    public String getSQLForUpdate(String tableName, Map values, Criteria criteria) throws QueryConstructionException {
        return getSQLForUpdate(tableName, new ArrayList<>(), values, criteria);
    }

    protected String getSQLForUpdate(String tableName, List<Join> joins, Map values, Criteria criteria) throws QueryConstructionException {
        StringBuilder sql = new StringBuilder("UPDATE ").append(formTableReferences(Table.getTable(tableName), joins));
        sql.append(" SET ").append(formSetClauseForUpdate(tableName, values));
        if (criteria != null) {
            sql.append(" WHERE ").append(formCriteria(criteria));
        }
        return sql.toString();
    }

    public String getSQLForDelete(DeleteQuery query) throws QueryConstructionException {
        Table base = query.getTableList().get(0);
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(formTable(base));
        if (!query.getJoins().isEmpty()) {
            sql = new StringBuilder("DELETE FROM ").append(quote(base.getTableName())).append(" USING ")
                    .append(formTableReferences(base, query.getJoins()));
        }
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(formCriteriaForDelete(query.getCriteria()));
        }
        return sql.toString();
    }

    public String getSQLForDelete(String tableName, Criteria criteria) throws QueryConstructionException {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(getDBSpecificTableName(tableName));
        if (criteria != null) {
            sql.append(" WHERE ").append(formCriteriaForDelete(criteria));
        }
        return sql.toString();
    }
}
