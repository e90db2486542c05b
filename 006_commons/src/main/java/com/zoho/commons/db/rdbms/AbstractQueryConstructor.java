/*
 * Turns query objects into SQL text for the dialect subclasses. Reads take REL_API's text and
 * insert hint blocks by character offset: first per derived column from the end backwards, then
 * the straight-join keyword, then the statement's own hints after the first keyword. getUpdateSql
 * swaps Series values for placeholders before the text is generated and lets the subclass rewrite
 * them afterwards. The time series builders use the DistDB generator instead and log their result
 * through logSql.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.zoho.commons.db.rdbms.datatype.Series;
import com.zoho.commons.db.rdbms.options.LockType;
import com.zoho.commons.db.rdbms.options.QueryHint;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.db.rdbms.options.UnionQueryOptions;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.ZCLException;
import com.zoho.distdb.DistDBDataAccess;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared part of the database-specific query builders: select and union text with optimizer hints,
 * UPDATE with Series columns, and the time series DB builders. Subclasses add row locks and their
 * dialect's statements.
 */
public abstract class AbstractQueryConstructor implements QueryConstructor {
    protected static final Logger LOGGER = Logger.getLogger(AbstractQueryConstructor.class.getName());

    /**
     * Lock clause, with its leading space, per lock type; NONE maps to an empty string.
     */
    protected final Map<LockType, String> lockStrings;

    protected AbstractQueryConstructor(Map<LockType, String> lockStrings) {
        // Stored as passed in, without copying.
        this.lockStrings = lockStrings;
    }

    /**
     * The message is built only when FINE is enabled. The SQL is returned unchanged.
     */
    protected String logSql(String sql) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "[ZCL] - SQL : {0}", new Object[]{sql});
        }
        return sql;
    }

    /**
     * Select text with hints and straight join, without any lock (subclasses append it). Any select
     * column named "*" makes the query go through REL_API.getModifiedQuery first.
     */
    @Override
    public String getSelectSql(SelectQuery query, SelectQueryOptions queryOptions) throws QueryConstructionException, MetaDataException, SQLException {
        // Columns with a null name are skipped, and "*" matches regardless of case.
        if (query.getSelectColumns().stream().anyMatch(column -> column.getColumnName() != null && column.getColumnName().equalsIgnoreCase("*"))) {
            // Only the local reference changes; the rest of this method works on the modified
            // query.
            query = (SelectQuery) REL_API.getModifiedQuery(query);
        }
        // Trimmed so the text begins with the keyword itself, which the fixed offset 6 relies on.
        StringBuilder sqlBuilder = new StringBuilder(REL_API.getSelectSQL(query).trim());

        // Derived columns are handled from the end of the text backwards, so earlier offsets stay
        // valid; the statement's own hints go in last at offset 6.
        List<Integer> derivedIndexes = new ArrayList<>();
        Map<Integer, List<QueryHint>> derivedHints = new LinkedHashMap<>();
        for (Map.Entry<String, List<QueryHint>> entry : queryOptions.getDerivedColumnQueryHints().entrySet()) {
            // Every offset is searched in the text as it stands before any hint is inserted.
            int index = getDerivedColumnSelectIndex(sqlBuilder, entry.getKey());
            if (index < 0) {
                LOGGER.log(Level.SEVERE, "Derived column {0} not found, its hints are ignored", new Object[]{entry.getKey()});
                continue;
            }
            derivedIndexes.add(index);
            derivedHints.put(index, entry.getValue());
        }
        // Descending order: offsets 40 and 90 become [90, 40], so the block at 90 goes in first
        // and offset 40 still points at the same character.
        derivedIndexes.sort((a, b) -> b - a);
        for (int index : derivedIndexes) {
            insertQueryHints(sqlBuilder, derivedHints.get(index), index);
        }
        if (queryOptions.hasStraightJoin()) {
            // Runs before the statement hints, so anything it puts after the keyword ends up
            // behind the hint block at offset 6.
            insertStraightJoin(sqlBuilder);
        }
        insertQueryHints(sqlBuilder, queryOptions.getQueryHints());
        // Not passed through logSql, unlike the update and insert text.
        return sqlBuilder.toString();
    }

    /**
     * Offset just after the SELECT keyword of the sub-select that the given alias names, i.e. of
     * "(SELECT ...) AS alias"; -1 when there is none.
     */
    private static int getDerivedColumnSelectIndex(StringBuilder sql, String alias) {
        int aliasIndex = -1;
        // The backquoted, double-quoted and bare forms are tried in that order, and the first
        // occurrence of the first form found is used.
        for (String quoted : new String[]{"`" + alias + "`", "\"" + alias + "\"", alias}) {
            aliasIndex = sql.indexOf(" AS " + quoted);
            if (aliasIndex >= 0) {
                break;
            }
        }
        // Not found, found at offset 0, or not right after a closing parenthesis all give -1.
        if (aliasIndex <= 0 || sql.charAt(aliasIndex - 1) != ')') {
            return -1;
        }
        int depth = 0;
        // Walks left counting ')' as +1 and '(' as -1; for "(SELECT MAX(x) FROM t) AS m" the "("
        // of MAX only cancels its own ")", and the outer "(" brings the count to 0.
        for (int i = aliasIndex - 1; i >= 0; i--) {
            char c = sql.charAt(i);
            if (c == ')') {
                depth++;
            } else if (c == '(' && --depth == 0) {
                // The first SELECT after that parenthesis; the returned offset is just past it,
                // where the hint block goes.
                int select = sql.indexOf("SELECT", i);
                return select < 0 ? -1 : select + "SELECT".length();
            }
        }
        // Reached when no '(' brings the count back to 0.
        return -1;
    }

    /**
     * Adds the dialect's straight-join keyword; none by default.
     */
    protected void insertStraightJoin(StringBuilder sqlBuilder) {
    }

    @Override
    public String getUnionSql(UnionQuery unionQuery, UnionQueryOptions queryOptions) throws QueryConstructionException, MetaDataException {
        // Only the statement hints apply: no "*" rewrite, no derived hints and no straight join.
        StringBuilder sqlBuilder = new StringBuilder(REL_API.getSelectSQL(unionQuery).trim());
        insertQueryHints(sqlBuilder, queryOptions.getQueryHints());
        return sqlBuilder.toString();
    }

    /**
     * Inserts the block " /*+ h1 h2 *&#47; " at the given offset of the text.
     */
    protected void insertQueryHints(StringBuilder sqlBuilder, List<QueryHint> hints, int index) {
        // Null or empty hints leave the text unchanged.
        if (hints != null && !hints.isEmpty()) {
            StringBuilder optimizerBlock = new StringBuilder(" /*+ ");
            for (QueryHint hint : hints) {
                optimizerBlock.append(" ").append(hint.getStringForSql());
            }
            optimizerBlock.append(" */ ");
            // The offset must lie within the text, or StringBuilder throws
            // StringIndexOutOfBoundsException.
            sqlBuilder.insert(index, optimizerBlock);
        }
    }

    /**
     * Inserts the hint block right after the statement's first keyword (offset 6: SELECT, UPDATE,
     * DELETE and INSERT all have six letters).
     */
    protected void insertQueryHints(StringBuilder sqlBuilder, List<QueryHint> hints) {
        insertQueryHints(sqlBuilder, hints, 6);
    }

    /**
     * Series values are swapped for the prepared-statement placeholder so the generator emits a
     * placeholder for that column; addSeriesColumnUpdateClause then rewrites each placeholder.
     */
    @Override
    public String getUpdateSql(Connection conn, UpdateQuery query, WriteQueryOptions queryOptions) throws QueryConstructionException, MetaDataException, SQLException {
        Map<Column, Object> updateColumnVsValue = query.getUpdateColumns();
        Map<Column, Series> seriesColumnVsValue = new LinkedHashMap<>();
        for (Map.Entry<Column, Object> entry : updateColumnVsValue.entrySet()) {
            // Null values and all other types are left for the generator as they are.
            if (entry.getValue() instanceof Series) {
                seriesColumnVsValue.put(entry.getKey(), (Series) entry.getValue());
                // The Series is kept in seriesColumnVsValue under the same column, in
                // update-column order.
                entry.setValue(QueryConstants.PREPARED_STMT_CONST);
            }
        }
        // Trimmed for the same reason as the select text.
        StringBuilder sqlBuilder = new StringBuilder(REL_API.getUpdateSQL(query).trim());
        // Hints go in before the Series rewrite, so the subclass sees the text with the hint block
        // already inserted.
        insertQueryHints(sqlBuilder, queryOptions.getQueryHints());
        // Runs after the UPDATE text exists: it searches that text for each column's SET fragment.
        if (!seriesColumnVsValue.isEmpty()) {
            addSeriesColumnUpdateClause(conn, sqlBuilder, query, seriesColumnVsValue);
        }
        // The final text is logged at FINE.
        return logSql(sqlBuilder.toString());
    }

    /**
     * Rewrites the placeholder of each Series column of the UPDATE text into the dialect's
     * numbering expression.
     */
    protected abstract void addSeriesColumnUpdateClause(Connection connection, StringBuilder updateQuery, UpdateQuery query, Map<Column, Series> seriesColumnVsSeriesData) throws MetaDataException, QueryConstructionException;

    /**
     * Multi-table DELETE for a ZCLDeleteQueryImpl.
     */
    protected abstract StringBuilder getDeleteSql(ZCLDeleteQueryImpl query) throws QueryConstructionException;

    @Override
    public String getInsertSqlForTimeSeriesDB(String tableName, Map<Column, Object> values) throws QueryConstructionException {
        // Uses the DistDB adapter's generator rather than REL_API. No query hints are added.
        String sql = DistDBDataAccess.getDBAdapter().getSQLGenerator().getSQLForInsert(tableName, values);
        return logSql(sql);
    }

    @Override
    public String getInsertSqlForTimeSeriesDB(String tableName, List<String> columns, SelectQuery selectQuery) throws QueryConstructionException {
        // Same column checks as the relational INSERT ... SELECT. Names and the SELECT text come
        // from the distributed database's generator.
        SQLGenerator sqlGenerator = DistDBDataAccess.getDBAdapter().getSQLGenerator();
        StringBuilder sqlBuilder = new StringBuilder();
        // Table and column names go through the DistDB generator's name mapping.
        sqlBuilder.append("INSERT INTO ").append(sqlGenerator.getDBSpecificTableName(tableName));
        sqlBuilder.append(" (");
        Set<String> columnSet = new HashSet<>();
        for (int i = 0; i < columns.size(); i++) {
            // Each name is trimmed before the checks, so " a" and "a " count as the same column
            // and the second raises the duplicate error; a null element throws
            // NullPointerException here.
            final String columnName = columns.get(i).trim();
            // The duplicate check comes first, but a blank or "*" name always fails the next check
            // on its first occurrence.
            if (!columnSet.add(columnName)) {
                throw new ZCLException("Duplicate column name found " + columnName);
            }
            if (StringUtils.isBlank(columnName) || columnName.equalsIgnoreCase("*")) {
                throw new ZCLException("Unexpected column name " + columnName);
            }
            sqlBuilder.append(sqlGenerator.getDBSpecificColumnName(columnName));
            // Commas go between names only, not after the last one.
            if (i != columns.size() - 1) {
                sqlBuilder.append(", ");
            }
        }
        sqlBuilder.append(") ");
        try {
            // The SELECT text comes from DistDBDataAccess, so no REL_API rewrite or hints apply to
            // it.
            sqlBuilder.append(DistDBDataAccess.getSelectSQL(selectQuery));
        } catch (QueryConstructionException ex) {
            // A QueryConstructionException passes through unchanged; any other exception is
            // wrapped with its message and cause.
            throw ex;
        } catch (Exception ex) {
            throw new QueryConstructionException(ex.getMessage(), ex);
        }
        return logSql(sqlBuilder.toString());
    }
}
