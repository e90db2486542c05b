package com.zoho.commons.db.rdbms;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.util.TypeUtil;
import com.adventnet.sas.ds.mysql.SASMysqlSQLGenerator;
import com.zoho.commons.db.rdbms.datatype.Series;
import com.zoho.commons.db.rdbms.options.LockType;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.db.rdbms.options.UnionQueryOptions;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.ZCLException;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * MySQL query builder. Row locks are appended to the finished SELECT text (LOCK IN SHARE MODE,
 * FOR UPDATE [NOWAIT|SKIP LOCKED]); optimizer hints go in right after the first keyword.
 */
public class QueryConstructorMySQL extends AbstractQueryConstructor {
    private static final Map<LockType, String> LOCK_STRINGS;

    static {
        Map<LockType, String> lockStrings = new EnumMap<>(LockType.class);
        for (LockType lockType : LockType.values()) {
            lockStrings.put(lockType, lockType == LockType.NONE ? "" : lockType.getLockString());
        }
        LOCK_STRINGS = lockStrings;
    }

    public QueryConstructorMySQL() {
        super(LOCK_STRINGS);
    }

    @Override
    public String getSelectSql(SelectQuery selectQuery, SelectQueryOptions options) throws QueryConstructionException, SQLException, MetaDataException {
        StringBuilder builder = new StringBuilder(super.getSelectSql(selectQuery, options));
        // A lock already set on the query takes priority over the option. A conflicting option is
        // only logged, never applied.
        if (selectQuery.getLockStatus()) {
            if (options.getLockType() != LockType.NONE) {
                LOGGER.log(Level.SEVERE, "LockType {0} from QueryOption ignored", new Object[]{options.getLockType()});
            }
        } else {
            builder.append(LOCK_STRINGS.get(options.getLockType()));
        }
        return logSql(builder.toString());
    }

    @Override
    protected void insertStraightJoin(StringBuilder sqlBuilder) {
        sqlBuilder.insert(6, " STRAIGHT_JOIN");
    }

    @Override
    public String getUnionSql(UnionQuery unionQuery, UnionQueryOptions options) throws QueryConstructionException, MetaDataException {
        return logSql(super.getUnionSql(unionQuery, options));
    }

    @Override
    public String getExplainSelectSQL(SelectQuery selectQuery, SelectQueryOptions options) throws QueryConstructionException, SQLException, MetaDataException {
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
        return "EXPLAIN ANALYZE " + getUnionSql(unionQuery, options);
    }

    @Override
    public String getInsertSql(String tableName, Map<Column, Object> insertValues, WriteQueryOptions options) throws QueryConstructionException {
        StringBuilder sqlBuilder = new StringBuilder(REL_API.getInsertSQL(tableName, insertValues).trim());
        insertQueryHints(sqlBuilder, options.getQueryHints());
        return logSql(sqlBuilder.toString());
    }

    /**
     * No hints are applied on this path.
     */
    @Override
    public String getInsertSql(String tableName, List<String> insertColumns, SelectQuery selectQuery) throws SQLException, QueryConstructionException {
        SQLGenerator sqlGenerator = REL_API.getDBAdapter().getSQLGenerator();
        StringBuilder sqlBuilder = new StringBuilder("INSERT INTO ");
        sqlBuilder.append(sqlGenerator.getDBSpecificTableName(tableName)).append(" (");
        // Names are trimmed before the duplicate check; the check is case-sensitive.
        Set<String> columnSet = new HashSet<>();
        for (int i = 0; i < insertColumns.size(); i++) {
            String columnName = insertColumns.get(i).trim();
            if (!columnSet.add(columnName)) {
                throw new ZCLException("Duplicate column name found " + columnName);
            }
            if (StringUtils.isBlank(columnName) || columnName.equalsIgnoreCase("*")) {
                throw new ZCLException("Unexpected column name " + columnName);
            }
            sqlBuilder.append(sqlGenerator.getDBSpecificColumnName(columnName));
            if (i != (insertColumns.size() - 1)) {
                sqlBuilder.append(", ");
            }
        }
        sqlBuilder.append(") ");
        sqlBuilder.append(REL_API.getSelectSQL(selectQuery));
        return logSql(sqlBuilder.toString());
    }

    @Override
    public String getUpdateSql(String tableName, Map<Column, Object> updateValues, Criteria criteria, WriteQueryOptions options) throws QueryConstructionException {
        StringBuilder sqlBuilder = new StringBuilder(REL_API.getUpdateSQL(tableName, updateValues, criteria).trim());
        insertQueryHints(sqlBuilder, options.getQueryHints());
        return logSql(sqlBuilder.toString());
    }

    @Override
    public String getDeleteSql(DeleteQuery query, WriteQueryOptions options) throws QueryConstructionException {
        StringBuilder sqlBuilder;
        if (query instanceof ZCLDeleteQueryImpl) {
            sqlBuilder = getDeleteSql((ZCLDeleteQueryImpl) query);
        } else {
            sqlBuilder = new StringBuilder(REL_API.getDeleteSQL(query).trim());
        }
        insertQueryHints(sqlBuilder, options.getQueryHints());
        return logSql(sqlBuilder.toString());
    }

    /**
     * Builds a plain DELETE for the base table, joins and criteria, then rewrites its table part
     * into the aliases of the tables to delete from.
     */
    @Override
    protected StringBuilder getDeleteSql(ZCLDeleteQueryImpl query) throws QueryConstructionException {
        Table baseTable = query.getTableList().get(0);
        Criteria criteria = query.getCriteria();
        List<Join> joins = query.getJoins();
        List<Table> tablesToBeDeleted = query.getTablesToBeDeleted();

        DeleteQuery deleteQuery = new DeleteQueryImpl(baseTable);
        joins.forEach(deleteQuery::addJoin);
        deleteQuery.setCriteria(criteria);
        StringBuilder deleteQueryStr = new StringBuilder(REL_API.getDeleteSQL(deleteQuery).trim());

        // Checked before get(0) below, so an empty list fails here and not with an index error.
        if (tablesToBeDeleted.isEmpty()) {
            throw new QueryConstructionException("At least one table must be specified in delete clause in ZCL Delete query");
        }

        StringBuilder tableList = new StringBuilder(ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.getDBSpecificTableName(tablesToBeDeleted.get(0).getTableAlias()));
        for (int i = 1; i < tablesToBeDeleted.size(); i++) {
            tableList.append(", ").append(ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.getDBSpecificTableName(tablesToBeDeleted.get(i).getTableAlias()));
        }
        tableList.append(" ");

        String deleteFrom = "DELETE FROM ";
        // Removes the back-quoted base table name and the space after it ("`Orders` " is 6 + 3
        // characters) and puts the alias list in its place.
        deleteQueryStr.replace(deleteFrom.length(), deleteFrom.length() + baseTable.getTableName().length() + 3, "");
        deleteQueryStr.insert(deleteFrom.length(), tableList);
        return deleteQueryStr;
    }

    @Override
    public String getDeleteSql(String tableName, Criteria criteria, WriteQueryOptions options) throws QueryConstructionException {
        StringBuilder sqlBuilder = new StringBuilder(REL_API.getDeleteSQL(tableName, criteria).trim());
        insertQueryHints(sqlBuilder, options.getQueryHints());
        return logSql(sqlBuilder.toString());
    }

    /**
     * A null or empty update map yields a plain INSERT with no ON DUPLICATE KEY clause.
     */
    @Override
    public String getUpsertSql(String tableName, Map<Column, Object> insertValues, Map<Column, Object> updateValues, WriteQueryOptions options) throws QueryConstructionException {
        StringBuilder sqlBuilder = new StringBuilder(REL_API.getInsertSQL(tableName, insertValues).trim());
        if (updateValues != null && !updateValues.isEmpty()) {
            sqlBuilder.append(" ON DUPLICATE KEY UPDATE ");
            // Each column's type is set from the table before the SET clause is formed.
            updateValues.forEach((column, value) -> TypeUtil.setType(tableName, column));
            sqlBuilder.append(ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.formSetClauseForUpdate(tableName, updateValues));
        }
        insertQueryHints(sqlBuilder, options.getQueryHints());
        return logSql(sqlBuilder.toString());
    }

    @Deprecated
    @Override
    public String getRenameIndexSql(String tableName, String oldIndexName, String newIndexName) {
        StringBuilder sqlBuilder = new StringBuilder("ALTER TABLE ").append(ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.getDBSpecificTableName(Objects.requireNonNull(tableName)))
                .append(" RENAME INDEX ").append(ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.getConstraintName(Objects.requireNonNull(oldIndexName)))
                .append(" TO ").append(ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.getConstraintName(Objects.requireNonNull(newIndexName)));
        return logSql(sqlBuilder.toString());
    }

    /**
     * Each series column gets a session variable initialised through a joined derived table, and
     * its SET placeholder is replaced by an increment of that variable: @SerialFieldInitialValue1
     * / ALIAS1, then 2, and so on. The variable starts one step below the initial value, so the
     * first updated row gets exactly the initial value.
     */
    @Override
    protected void addSeriesColumnUpdateClause(Connection connection, StringBuilder sqlBuilder, UpdateQuery query, Map<Column, Series> updateColumnVsSeriesData) throws QueryConstructionException {
        String tableName = query.getTableName();
        int fieldCount = 1;
        String variableName = "@SerialFieldInitialValue";
        for (Map.Entry<Column, Series> entry : updateColumnVsSeriesData.entrySet()) {
            Series series = entry.getValue();
            long initialValue = series.getInitialValue();
            long stepValue = series.getStepValue();

            StringBuilder initializeSeriesColumnValue = new StringBuilder(" join(SELECT ").append(variableName).append(fieldCount).append(":=").append(initialValue - stepValue).append(") ALIAS").append(fieldCount);
            // Each join goes before the first " SET ", so later joins land after earlier ones.
            int indexOfInitialzing = sqlBuilder.indexOf(" SET ");
            sqlBuilder.insert(indexOfInitialzing, initializeSeriesColumnValue);

            Column seriesColumn = entry.getKey();
            TypeUtil.setType(tableName, seriesColumn);
            Map<Column, Object> values = new HashMap<>();
            values.put(seriesColumn, QueryConstants.PREPARED_STMT_CONST);
            String setSeriesColumn = ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.formSetClauseForUpdate(tableName, values);
            // The regenerated fragment must appear verbatim in the statement and end with the
            // placeholder character; only that last character is replaced.
            int indexOfPreparedStmtConstant = sqlBuilder.indexOf(setSeriesColumn) + setSeriesColumn.length() - 1;
            StringBuilder updateSeriesColumnValue = new StringBuilder().append(variableName).append(fieldCount).append(":=").append(variableName).append(fieldCount).append("+").append(stepValue);
            sqlBuilder.replace(indexOfPreparedStmtConstant, indexOfPreparedStmtConstant + 1, updateSeriesColumnValue.toString());
            fieldCount++;
        }
    }

    /**
     * The overrides only delegate to SASMysqlSQLGenerator and make these generator methods
     * reachable from the enclosing class. One shared instance is used.
     */
    private static class ZCLMysqlSqlGenerator extends SASMysqlSQLGenerator {
        static final ZCLMysqlSqlGenerator MYSQL_SQL_GENERATOR = new ZCLMysqlSqlGenerator();

        @Override
        public String formSetClauseForUpdate(String tableName, Map newValues) throws QueryConstructionException {
            return super.formSetClauseForUpdate(tableName, newValues);
        }

        @Override
        public String formCriteriaForDelete(Criteria criteria) throws QueryConstructionException {
            return super.formCriteriaForDelete(criteria);
        }

        @Override
        protected String getOrderByClause(List sortColumns, List selectColumns) throws QueryConstructionException {
            return super.getOrderByClause(sortColumns, selectColumns);
        }

        @Override
        protected String getConstraintName(String constraintName) {
            return super.getConstraintName(constraintName);
        }
    }
}
