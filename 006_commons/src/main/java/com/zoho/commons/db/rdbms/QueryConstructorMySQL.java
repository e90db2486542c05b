/*
 * Builds MySQL statement text for the query layer. Reads go through the superclass and are
 * finished here: getSelectSql adds a row-lock suffix from LOCK_STRINGS, which is also the lock map
 * this class hands to the superclass constructor, and the explain variants wrap the finished text.
 * Every insert, update, delete, upsert and rename call is passed unchanged to the static methods
 * of QueryConstructionUtil, so changing MySQL write syntax means changing that class.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.zoho.commons.db.rdbms.datatype.Series;
import com.zoho.commons.db.rdbms.options.LockType;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.db.rdbms.options.UnionQueryOptions;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * MySQL query builder. Row locks are appended to the finished SELECT text (LOCK IN SHARE MODE,
 * FOR UPDATE [NOWAIT|SKIP LOCKED]); optimizer hints go in right after the first keyword. The write
 * statements are those of QueryConstructionUtil, the MySQL builder of the earlier API.
 */
public class QueryConstructorMySQL extends AbstractQueryConstructor {
    /**
     * One entry per LockType constant, filled once in the static block below; NONE maps to an
     * empty string.
     */
    private static final Map<LockType, String> LOCK_STRINGS;

    static {
        Map<LockType, String> lockStrings = new EnumMap<>(LockType.class);
        for (LockType lockType : LockType.values()) {
            // The loop covers every constant, so a lookup with any non-null LockType finds a
            // string, and appending the NONE entry leaves the SQL unchanged.
            lockStrings.put(lockType, lockType == LockType.NONE ? "" : lockType.getLockString());
        }
        LOCK_STRINGS = lockStrings;
    }

    public QueryConstructorMySQL() {
        super(LOCK_STRINGS);
    }

    @Override
    public String getSelectSql(SelectQuery selectQuery, SelectQueryOptions options) throws QueryConstructionException, SQLException, MetaDataException {
        // The superclass builds the full statement first, so the lock clause always lands after
        // all of its text.
        StringBuilder builder = new StringBuilder(super.getSelectSql(selectQuery, options));
        // A lock already set on the query takes priority over the option. A conflicting option is
        // only logged, never applied.
        if (selectQuery.getLockStatus()) {
            // Only a real lock request is logged; an option of NONE on an already locked query
            // passes silently.
            if (options.getLockType() != LockType.NONE) {
                LOGGER.log(Level.SEVERE, "LockType {0} from QueryOption ignored", new Object[]{options.getLockType()});
            }
        } else {
            // For example, options of NONE append the empty string, while any other type appends
            // its getLockString text.
            builder.append(LOCK_STRINGS.get(options.getLockType()));
        }
        return logSql(builder.toString());
    }

    @Override
    protected void insertStraightJoin(StringBuilder sqlBuilder) {
        // Offset 6 is the length of SELECT, so the builder must already start with that keyword:
        // SELECT a FROM t becomes SELECT STRAIGHT_JOIN a FROM t.
        sqlBuilder.insert(6, " STRAIGHT_JOIN");
    }

    @Override
    public String getUnionSql(UnionQuery unionQuery, UnionQueryOptions options) throws QueryConstructionException, MetaDataException {
        // Unlike getSelectSql, no lock suffix is added to the union text.
        return logSql(super.getUnionSql(unionQuery, options));
    }

    @Override
    public String getExplainSelectSQL(SelectQuery selectQuery, SelectQueryOptions options) throws QueryConstructionException, SQLException, MetaDataException {
        // Calls this class's getSelectSql, so the explained text carries any lock suffix and has
        // gone through logSql before the EXPLAIN prefix is added.
        return "EXPLAIN " + getSelectSql(selectQuery, options);
    }

    /**
     * EXPLAIN ANALYZE gives one row whose first column is the plan tree text.
     */
    @Override
    public String getExplainAnalyzeSelectSQL(SelectQuery selectQuery, SelectQueryOptions options) throws QueryConstructionException, SQLException, MetaDataException {
        return "EXPLAIN ANALYZE " + getSelectSql(selectQuery, options);
    }

    @Override
    public String getExplainAnalyzeUnionSQL(UnionQuery unionQuery, UnionQueryOptions options) throws QueryConstructionException, MetaDataException {
        // Same shape as the select variant: the union text passes through logSql before EXPLAIN
        // ANALYZE is put in front.
        return "EXPLAIN ANALYZE " + getUnionSql(unionQuery, options);
    }

    @Override
    public String getInsertSql(String tableName, Map<Column, Object> insertValues, WriteQueryOptions options) throws QueryConstructionException {
        // Write statements are built entirely by QueryConstructionUtil; this class adds no lock or
        // hint handling to them.
        return QueryConstructionUtil.getInsertSql(tableName, insertValues, options);
    }

    @Override
    public String getInsertSql(String tableName, List<String> insertColumns, SelectQuery selectQuery) throws SQLException, QueryConstructionException {
        return QueryConstructionUtil.getInsertSql(tableName, insertColumns, selectQuery);
    }

    @Override
    public String getUpdateSql(String tableName, Map<Column, Object> updateValues, Criteria criteria, WriteQueryOptions options) throws QueryConstructionException {
        return QueryConstructionUtil.getUpdateSql(tableName, updateValues, criteria, options);
    }

    @Override
    public String getDeleteSql(DeleteQuery query, WriteQueryOptions options) throws QueryConstructionException {
        return QueryConstructionUtil.getDeleteSql(query, options);
    }

    @Override
    protected StringBuilder getDeleteSql(ZCLDeleteQueryImpl query) throws QueryConstructionException {
        // The protected variant hands back the builder so the caller can keep appending.
        return QueryConstructionUtil.getDeleteSql(query);
    }

    @Override
    public String getDeleteSql(String tableName, Criteria criteria, WriteQueryOptions options) throws QueryConstructionException {
        return QueryConstructionUtil.getDeleteSql(tableName, criteria, options);
    }

    @Override
    public String getUpsertSql(String tableName, Map<Column, Object> insertValues, Map<Column, Object> updateValues, WriteQueryOptions options) throws QueryConstructionException {
        return QueryConstructionUtil.getUpsertSql(tableName, insertValues, updateValues, options);
    }

    @Deprecated
    @Override
    public String getRenameIndexSql(String tableName, String oldIndexName, String newIndexName) {
        return QueryConstructionUtil.getRenameIndexSql(tableName, oldIndexName, newIndexName);
    }

    @Override
    protected void addSeriesColumnUpdateClause(Connection connection, StringBuilder sqlBuilder, UpdateQuery query, Map<Column, Series> updateColumnVsSeriesData) throws QueryConstructionException {
        // Only the query's table name and the column-to-series map reach QueryConstructionUtil,
        // which writes into sqlBuilder; connection is not passed on.
        QueryConstructionUtil.addSeriesColumnUpdateClause(sqlBuilder, updateColumnVsSeriesData, query.getTableName());
    }
}
