/*
 * Builds PostgreSQL SQL strings for select, insert, update, delete and upsert requests, mostly by
 * delegating to the shared REL_API, trimming its output and appending extra clauses. Every builder
 * that returns SQL, apart from the EXPLAIN variant, ends by passing its string to logSql, which
 * logs it at FINE and returns it unchanged. Upserts add an ON CONFLICT clause keyed on the table's
 * metadata primary key, plus a SET clause formed by one shared instance of the nested generator
 * subclass. Time-series inserts use the distributed database's own SQL generator instead of
 * REL_API.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.util.TypeUtil;
import com.adventnet.sas.ds.postgres.SASPGSQLGenerator;
import com.zoho.commons.db.rdbms.datatype.Series;
import com.zoho.commons.db.rdbms.options.LockType;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.ZCLException;
import com.zoho.distdb.DistDBDataAccess;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class QueryConstructorPostgres implements QueryConstructor {

    private static final Logger LOGGER = Logger.getLogger(QueryConstructorPostgres.class.getName());

    @Override
    public String getSelectSql(SelectQuery query, SelectQueryOptions queryOptions) throws QueryConstructionException {

        // A select column named * is expanded into a modified query before building the SQL
        if (query.getSelectColumns().stream().anyMatch(
                c -> c.getColumnName() != null && c.getColumnName().equalsIgnoreCase("*")
        )) {
            query = (SelectQuery) REL_API.getModifiedQuery(query);
        }
        StringBuilder sqlBuilder = new StringBuilder(REL_API.getSelectSQL(query).trim());
        // When the query has its own lock status set, the lock type from the options is not
        // appended; a value other than NONE is only logged at SEVERE, so at most one of the two
        // lock sources is used.
        if (query.getLockStatus()) {
            if (queryOptions.getLockType() != LockType.NONE) {
                LOGGER.log(Level.SEVERE, "LockType {0} from QueryOption ignored", new Object[]{queryOptions.getLockType()});
            }
        } else {
            // The trim above removes any trailing whitespace, so the lock string is joined to the
            // SQL with no separator added here.
            sqlBuilder.append(queryOptions.getLockType().getLockString());
        }
        return logSql(sqlBuilder.toString());
    }

    @Override
    public String getExplainSelectSQL(SelectQuery query, SelectQueryOptions queryOption) throws QueryConstructionException{
        String sql=getSelectSql(query, queryOption);
        // The prefix is added to the result of getSelectSql, so the explained statement includes
        // any lock string appended there; the EXPLAIN form itself is not passed to logSql again.
        return "EXPLAIN " +sql;
    }

    @Override
    public String getInsertSql(String tableName, Map<Column, Object> insertValues, WriteQueryOptions queryOptions) throws QueryConstructionException {
        // The options argument is not read; the whole statement comes from REL_API.
        return logSql(REL_API.getInsertSQL(tableName, insertValues).trim());
    }

    @Override
    public String getInsertSql(String tableName, List<String> insertColumns, SelectQuery selectQuery) throws SQLException, QueryConstructionException {
        // The column list is built by hand with the adapter's SQL generator, and the select part
        // from REL_API is appended untrimmed after it.
        SQLGenerator sqlGenerator = REL_API.getDBAdapter().getSQLGenerator();
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("INSERT INTO ").append(sqlGenerator.getDBSpecificTableName(tableName));
        sqlBuilder.append(" (");
        Set<String> columnSet = new HashSet<>();
        for (int i = 0; i < insertColumns.size(); i++) {
            // Names are trimmed before both checks, so " a" and "a" count as duplicates; a blank
            // name or * is rejected after being added to the set.
            final String columnName = insertColumns.get(i).trim();
            if (!columnSet.add(columnName)) {
                throw new ZCLException("Duplicate column name found " + columnName);
            }
            if (StringUtils.isBlank(columnName) || columnName.equalsIgnoreCase("*")) {
                throw new ZCLException("Unexpected column name " + columnName);
            }
            sqlBuilder.append(sqlGenerator.getDBSpecificColumnName(columnName));
            // For ["a", "b"] the result is INSERT INTO <table> (<a>, <b>) followed by the select
            // SQL, with each name passed through getDBSpecificColumnName and no comma after the
            // last one.
            if (i != insertColumns.size() - 1) {
                sqlBuilder.append(", ");
            }
        }
        sqlBuilder.append(") ");
        sqlBuilder.append(REL_API.getSelectSQL(selectQuery));
        return logSql(sqlBuilder.toString());
    }

    @Override
    public String getUpdateSql(UpdateQuery query, WriteQueryOptions queryOptions) throws QueryConstructionException {
        Map<Column, Object> updateColumnVsValue = query.getUpdateColumns();
        // Series values are collected into a LinkedHashMap so they keep the update map's iteration
        // order; the placeholder swap below happens before REL_API.getUpdateSQL runs, so the
        // generated SET clause sees the constant instead of the Series.
        Map<Column, Series> seriesColumnVsValue = new LinkedHashMap<>();
        for (Map.Entry<Column, Object> entry : updateColumnVsValue.entrySet()) {
            if (entry.getValue() instanceof Series) {
                seriesColumnVsValue.put(entry.getKey(), (Series) entry.getValue());
                // A Series value is replaced by the prepared statement placeholder in the update query
                entry.setValue(QueryConstants.PREPARED_STMT_CONST);
            }
        }

        StringBuilder sqlBuilder = new StringBuilder(REL_API.getUpdateSQL(query).trim());
        // When any Series value was found, the result depends on addSeriesColumnUpdateClause,
        // which throws UnsupportedOperationException.
        if (!seriesColumnVsValue.isEmpty()) {
            addSeriesColumnUpdateClause(sqlBuilder, seriesColumnVsValue, query.getTableName());
        }
        return logSql(sqlBuilder.toString());
    }

    @Override
    public String getUpdateSql(String tableName, Map<Column, Object> updateValues, Criteria criteria, WriteQueryOptions queryOptions) throws QueryConstructionException {
        return logSql(REL_API.getUpdateSQL(tableName, updateValues, criteria).trim());
    }

    @Override
    public String getDeleteSql(DeleteQuery query, WriteQueryOptions queryOptions) throws QueryConstructionException {
        StringBuilder sqlBuilder;
        // Only ZCLDeleteQueryImpl goes to the private overload below, which throws
        // UnsupportedOperationException; every other delete query is built by REL_API.
        if (query instanceof ZCLDeleteQueryImpl) {
            sqlBuilder = getDeleteSql((ZCLDeleteQueryImpl) query);
        } else {
            sqlBuilder = new StringBuilder(REL_API.getDeleteSQL(query).trim());
        }
        return logSql(sqlBuilder.toString());
    }

    private static StringBuilder getDeleteSql(ZCLDeleteQueryImpl query) {
        throw new UnsupportedOperationException("Postgres does not support deleting rows from multiple tables");
    }

    @Override
    public String getDeleteSql(String tableName, Criteria criteria, WriteQueryOptions queryOptions) throws QueryConstructionException {
        return logSql(REL_API.getDeleteSQL(tableName, criteria).trim());
    }

    @Override
    public String getUpsertSql(String tableName, Map<Column, Object> insertValues, Map<Column, Object> updateValues, WriteQueryOptions queryOptions) throws QueryConstructionException {
        StringBuilder sqlBuilder = new StringBuilder(REL_API.getInsertSQL(tableName, insertValues).trim());
        // A null or empty update map produces a plain INSERT with no conflict clause. Otherwise
        // the conflict target is the primary key, for example "ON CONFLICT (A,B) DO UPDATE SET ".
        if (updateValues != null && updateValues.size() > 0) {
            try {
                // The conflict target is the primary key column list from the table's metadata,
                // each name passed through the shared generator and joined by commas with no
                // space; a metadata lookup failure is rethrown as QueryConstructionException with
                // the same message and cause.
                List<String> pkColumnList = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();
                sqlBuilder.append(" ON CONFLICT (")
                        .append(pkColumnList.stream().map(ZCLPostgresSqlGenerator.POSTGRES_SQL_GENERATOR::getDBSpecificColumnName).collect(Collectors.joining(",")))
                        .append(") DO UPDATE SET ");
            } catch (MetaDataException ex) {
                throw new QueryConstructionException(ex.getMessage(), ex);
            }
            // The SET clause follows DO UPDATE SET, so updateValues alone decide which columns
            // change when a row conflicts.
            addUpdateClause(sqlBuilder, updateValues, tableName);
        }

        return logSql(sqlBuilder.toString());
    }

    @Override
    public String getRenameIndexSql(String tableName, String oldIndexName, String newIndexName) {
        throw new ZCLException("Not implemented for Postgres");
    }

    /**
     * Checking isLoggable first avoids building the parameter array when FINE is off; the string
     * is returned as is so each builder can end with return logSql(...).
     */
    private static String logSql(String sql) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "[ZCL] - SQL : {0}", new Object[]{sql});
        }
        return sql;
    }

    private static void addUpdateClause(final StringBuilder sqlBuilder, Map<Column, Object> updateValues, String tableName) throws QueryConstructionException {
        // Each update column first gets its type from the table through TypeUtil.setType; the
        // values are not read in this step, only the columns.
        updateValues.forEach((column, value) -> TypeUtil.setType(tableName, column));
        sqlBuilder.append(ZCLPostgresSqlGenerator.POSTGRES_SQL_GENERATOR.formSetClauseForUpdate(tableName, updateValues));
    }

    private static void addSeriesColumnUpdateClause(StringBuilder sqlBuilder, Map<Column, Series> updateColumnVsSeriesData, String tableName) {
        throw new UnsupportedOperationException("Postgres does not support deleting rows from multiple tables");
    }

    @Override
    public String getInsertSqlForTimeSeriesDB(String tableName, Map<Column, Object> values) throws QueryConstructionException {
        // For the time series DB, we use the insert query utility provided by the distributed database
        final String sql = DistDBDataAccess.getDBAdapter().getSQLGenerator().getSQLForInsert(tableName, values);
        return logSql(sql);
    }

    @Override
    public String getInsertSqlForTimeSeriesDB(String tableName, List<String> columns, SelectQuery selectQuery) throws QueryConstructionException {
        // For the time series DB, we use the select query utility provided by the distributed database
        SQLGenerator sqlGenerator = DistDBDataAccess.getDBAdapter().getSQLGenerator();
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("INSERT INTO ").append(sqlGenerator.getDBSpecificTableName(tableName));
        sqlBuilder.append(" (");
        Set<String> columnSet = new HashSet<>();
        // Column validation matches the REL_API variant above: names are trimmed, and a duplicate,
        // blank or * name raises ZCLException.
        for (int i = 0; i < columns.size(); i++) {
            final String columnName = columns.get(i).trim();
            if (!columnSet.add(columnName)) {
                throw new ZCLException("Duplicate column name found " + columnName);
            }
            if (StringUtils.isBlank(columnName) || columnName.equalsIgnoreCase("*")) {
                throw new ZCLException("Unexpected column name " + columnName);
            }
            sqlBuilder.append(sqlGenerator.getDBSpecificColumnName(columnName));
            if (i != columns.size() - 1) {
                sqlBuilder.append(", ");
            }
        }
        sqlBuilder.append(") ");
        // A QueryConstructionException from the distributed select builder passes through
        // unchanged; any other exception is wrapped in one that keeps its message and cause.
        try {
            sqlBuilder.append(DistDBDataAccess.getSelectSQL(selectQuery));
        } catch (QueryConstructionException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new QueryConstructionException(ex.getMessage(), ex);
        }
        return logSql(sqlBuilder.toString());
    }

    /**
     * Re-declares four generator methods, each only delegating to the superclass; this file calls
     * formSetClauseForUpdate and getDBSpecificColumnName on the shared instance.
     */
    private static class ZCLPostgresSqlGenerator extends SASPGSQLGenerator {

        /**
         * A single static instance is shared by every call in this class, for both column-name
         * conversion and SET clause forming.
         */
        static final ZCLPostgresSqlGenerator POSTGRES_SQL_GENERATOR = new ZCLPostgresSqlGenerator();

        @Override
        public String formSetClauseForUpdate(final String tableName, final Map newValues) throws QueryConstructionException {
            return super.formSetClauseForUpdate(tableName, newValues);
        }

        @Override
        public String formCriteriaForDelete(Criteria criteria) throws QueryConstructionException {
            return super.formCriteriaForDelete(criteria);
        }

        @Override
        protected String getOrderByClause(final List sortColumns, final List selectColumns) throws QueryConstructionException {
            return super.getOrderByClause(sortColumns, selectColumns);
        }

        @Override
        protected String getConstraintName(String constraintName) {
            return super.getConstraintName(constraintName);
        }

    }

}
