/*
 * Turns query objects and table/value maps into PostgreSQL SQL text, mostly by calling the shared
 * REL_API generator and then adjusting its output for this dialect. Select SQL gets a row-lock
 * suffix from LOCK_STRINGS. Upserts get an ON CONFLICT clause on the table's primary key. Updates
 * with series columns are rewritten around a row-numbered CTE. Most public methods pass their
 * final string through logSql, which logs it at FINE and returns it unchanged. Explain-analyze,
 * index rename and ZCLDeleteQueryImpl deletes throw instead of producing SQL.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.util.TypeUtil;
import com.adventnet.sas.ds.postgres.SASPGSQLGenerator;
import com.zoho.commons.db.rdbms.datatype.Series;
import com.zoho.commons.db.rdbms.options.LockType;
import com.zoho.commons.db.rdbms.options.QueryHint;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.db.rdbms.options.UnionQueryOptions;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.ZCLException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

public class QueryConstructorPostgres extends AbstractQueryConstructor {
    /**
     * Maps each LockType to the text appended after a select. NONE maps to an empty string, so the
     * SQL stays as it is. The map is wrapped as unmodifiable and handed to the parent constructor.
     */
    private static final Map<LockType, String> LOCK_STRINGS;

    static {
        Map<LockType, String> lockStrings = new HashMap<>();
        lockStrings.put(LockType.SHARED, " FOR SHARE");
        lockStrings.put(LockType.EXCLUSIVE, " FOR UPDATE");
        lockStrings.put(LockType.EXCLUSIVE_NOWAIT, " FOR UPDATE NOWAIT");
        lockStrings.put(LockType.EXCLUSIVE_SKIP_LOCKED, " FOR UPDATE SKIP LOCKED");
        lockStrings.put(LockType.NONE, "");
        LOCK_STRINGS = Collections.unmodifiableMap(lockStrings);
    }

    public QueryConstructorPostgres() {
        super(LOCK_STRINGS);
    }

    @Override
    protected String logSql(String query) {
        if(LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "[ZCL] - SQL : {0}", new Object[]{query});
        }
        return query;
    }

    @Override
    public String getSelectSql(SelectQuery selectQuery, SelectQueryOptions options) throws QueryConstructionException, SQLException, MetaDataException {
        StringBuilder builder = new StringBuilder(super.getSelectSql(selectQuery, options));
        if(selectQuery.getLockStatus()) {
            if(options.getLockType() != LockType.NONE) {
                LOGGER.log(Level.SEVERE, "LockType {0} from QueryOption ignored", new Object[]{options.getLockType()});
            }
        }
        else {
            builder.append(LOCK_STRINGS.get(options.getLockType()));
        }
        return logSql(builder.toString());
    }
    
    @Override
    public String getUnionSql(UnionQuery unionQuery, UnionQueryOptions options) throws QueryConstructionException, MetaDataException {
        return logSql(super.getUnionSql(unionQuery, options));
    }
    
    @Override
    public String getExplainSelectSQL(SelectQuery selectQuery, SelectQueryOptions options) throws QueryConstructionException, SQLException, MetaDataException {
        return "EXPLAIN "+ this.getSelectSql(selectQuery, options);
    }

    @Override
    public String getExplainAnalyzeSelectSQL(SelectQuery selectQuery, SelectQueryOptions options) {
        throw new ZCLException("Not implemented for Postgres");
    }

    @Override
    public String getExplainAnalyzeUnionSQL(UnionQuery unionQuery, UnionQueryOptions options) {
        throw new ZCLException("Not implemented for Postgres");
    }

    /**
     * Both overloads leave the SQL untouched, so hints given for this dialect never appear in the
     * generated text.
     */
    @Override
    protected void insertQueryHints(StringBuilder selectQuery, List<QueryHint> hints, int index) {
    }

    @Override
    protected void insertQueryHints(StringBuilder selectQuery, List<QueryHint> hints) {

    }

    @Override
    public String getInsertSql(String tableName, Map<Column, Object> insertValues, WriteQueryOptions options) throws QueryConstructionException {
        return logSql(REL_API.getInsertSQL(tableName, insertValues).trim());
    }

    @Override
    public String getInsertSql(String tableName, List<String> columnNames, SelectQuery selectQuery) throws SQLException, QueryConstructionException {
        SQLGenerator sqlGenerator = REL_API.getDBAdapter().getSQLGenerator();
        StringBuilder insertSql = new StringBuilder("INSERT INTO ");
        insertSql.append(sqlGenerator.getDBSpecificTableName(tableName)).append(" (");
        // Names are compared after trimming and case-sensitively, so 'id' and ' id' count as
        // duplicates but 'id' and 'ID' do not.
        Set<String> uniqColumnName = new HashSet<>();
        for(int idx = 0; idx < columnNames.size(); idx++) {
            String name = columnNames.get(idx).trim();
            if(! uniqColumnName.add(name)) {
                throw new ZCLException("Duplicate column name found "+ name);
            }
            // Blank names and '*' are rejected, so every target column is named explicitly.
            if(StringUtils.isBlank(name) || name.equalsIgnoreCase("*")) {
                throw new ZCLException("Unexpected column name "+ name);
            }
            insertSql.append(sqlGenerator.getDBSpecificColumnName(name));
            // Puts a comma between names only, never after the last one.
            if(idx != columnNames.size() - 1) {
                insertSql.append(", ");
            }
        }
        insertSql.append(") ");
        insertSql.append(REL_API.getSelectSQL(selectQuery));
        return logSql(insertSql.toString());
    }

    @Override
    public String getUpdateSql(String tableName, Map<Column, Object> columnsToUpdate, Criteria criteria, WriteQueryOptions options) throws QueryConstructionException {
        return logSql(REL_API.getUpdateSQL(tableName, columnsToUpdate, criteria).trim());
    }

    @Override
    public String getDeleteSql(DeleteQuery deleteQuery, WriteQueryOptions options) throws QueryConstructionException {
        StringBuilder query;
        if(deleteQuery instanceof ZCLDeleteQueryImpl) {
            query = getDeleteSql((ZCLDeleteQueryImpl) deleteQuery);
        }
        else {
            query = new StringBuilder(REL_API.getDeleteSQL(deleteQuery).trim());
        }
        return logSql(query.toString());
    }

    @Override
    public String getDeleteSql(String tableName, Criteria criteria, WriteQueryOptions options) throws QueryConstructionException {
        return logSql(REL_API.getDeleteSQL(tableName, criteria).trim());
    }

    @Override
    public String getUpsertSql(String tableName, Map<Column, Object> insertValues, Map<Column, Object> updateValues, WriteQueryOptions options) throws QueryConstructionException, MetaDataException {
        StringBuilder sql = new StringBuilder(REL_API.getInsertSQL(tableName, insertValues).trim());
        if (updateValues != null && !updateValues.isEmpty()) {
            sql.append(" ON CONFLICT ");
            // Looks up the metadata by table name; the conflict target here is always the full
            // primary key.
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            PrimaryKeyDefinition primaryKey = tableDefinition.getPrimaryKey();
            List<String> pkColumnList = primaryKey.getColumnList();
            // The conflict target lists the key columns in key order. For example, key [A, B]
            // gives "(A,B) DO UPDATE SET ", key [A] gives "(A) DO UPDATE SET ".
            sql.append("(");
            for(int idx =0; idx < pkColumnList.size(); idx++){
                // Column names go through the dialect generator, so they are formatted like the
                // rest of the statement.
                sql.append(ZCLPostgresSqlGenerator.POSTGRES_SQL_GENERATOR.getDBSpecificColumnName(pkColumnList.get(idx)));
                if(idx != pkColumnList.size()-1){
                    sql.append(",");
                }
                if(idx == pkColumnList.size()-1){
                    sql.append(") DO UPDATE SET ");
                }
            }
            addUpdateClause(sql, updateValues, tableName);
        }
        return logSql(sql.toString());
    }

    @Override
    public String getRenameIndexSql(String tableName, String oldIndexName, String newIndexName) {
        throw new ZCLException("Not implemented for Postgres");
    }

    /**
     * Dialect generator subclass whose overrides each delegate unchanged to the parent. Its single
     * shared instance is what this class uses to format conflict column names and to build SET
     * clauses.
     */
    private static class ZCLPostgresSqlGenerator extends SASPGSQLGenerator {
        static final ZCLPostgresSqlGenerator POSTGRES_SQL_GENERATOR = new ZCLPostgresSqlGenerator();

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
        protected String getConstraintName(String name) {
            return super.getConstraintName(name);
        }
    }

    @Override
    protected StringBuilder getDeleteSql(ZCLDeleteQueryImpl query) {
        throw new UnsupportedOperationException("Postgres does not support deleting rows from multiple tables");
    }

    /**
     * Each update column is passed to TypeUtil.setType with the table name before the generator
     * forms the SET clause from the same map. The clause is appended right after 'DO UPDATE SET '.
     */
    private static void addUpdateClause(StringBuilder sql, Map<Column, Object> updateValues, String tableName) throws QueryConstructionException {
        updateValues.forEach((column, value) -> TypeUtil.setType(tableName,column));
        sql.append(ZCLPostgresSqlGenerator.POSTGRES_SQL_GENERATOR.formSetClauseForUpdate(tableName, updateValues));
    }

    /*
     * Prepends a row-numbered CTE over the primary key columns, replaces each series column's placeholder
     * with "initialValue + rowNumberValue * stepValue" and joins the update to the CTE on the primary key.
     */
    @Override
    protected void addSeriesColumnUpdateClause(Connection connection, StringBuilder updateQuery, UpdateQuery query, Map<Column, Series> seriesColumnVsSeriesData) throws MetaDataException, QueryConstructionException {
        // Needs at least one primary key column, since the first one is read directly with get(0).
        String tableName = query.getTableName();
        SelectQuery pkSelectQuery = new SelectQueryImpl(Table.getTable(tableName));
        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
        PrimaryKeyDefinition primaryKey = tableDefinition.getPrimaryKey();
        List<String> columnList = primaryKey.getColumnList();
        String tableColumnName = columnList.get(0);
        // The first key column is added once as a placeholder, ahead of the full key list. Its
        // 'T.A' text is later swapped for the ROW_NUMBER expression, so the CTE yields
        // rowNumberValue followed by every key column.
        pkSelectQuery.addSelectColumn(Column.getColumn(tableName,tableColumnName));
        columnList.forEach(pkColumnName-> {
            pkSelectQuery.addSelectColumn(new Column(tableName,pkColumnName));
        });
        // Copies the update's joins and criteria, so the CTE numbers the same rows the update
        // selects.
        query.getJoins().forEach(join-> {
            pkSelectQuery.addJoin(join);
        });
        pkSelectQuery.setCriteria(query.getCriteria());
        StringBuilder selectQuery = new StringBuilder(REL_API.getSelectSQL(pkSelectQuery).trim());

        // Numbers rows in primary key order and subtracts one, so the first row gets 0. For key
        // [A, B] this gives '(ROW_NUMBER() OVER (ORDER BY A, B) - 1) as rowNumberValue'.
        StringBuilder rowNumberOver = new StringBuilder();
        rowNumberOver.append("(ROW_NUMBER() OVER (ORDER BY ");
        for(int columnIndex = 0; columnIndex < columnList.size(); columnIndex++){
            rowNumberOver.append(columnList.get(columnIndex));
            if(columnIndex < columnList.size() - 1){
                rowNumberOver.append(", ");
            }
        }
        rowNumberOver.append(") - 1) as rowNumberValue");

        String selectListToReplace = tableName +"."+ tableColumnName;
        String cteTableName = "RowNumbered" + tableName;
        // indexOf finds the first 'T.A' in the select text, which is the placeholder column
        // because the select list comes first. This relies on the generator writing the column in
        // 'table.column' form.
        int selectColumnStartIndexInSelectQuery = selectQuery.indexOf(selectListToReplace);
        selectQuery.replace(selectColumnStartIndexInSelectQuery, selectColumnStartIndexInSelectQuery + selectListToReplace.length(), rowNumberOver.toString());
        // Wraps the select as 'WITH RowNumberedT AS (...) ' and puts it in front of the update
        // statement.
        selectQuery.insert(0, "WITH " + cteTableName + " AS (");
        selectQuery.append(")").append(" ");
        updateQuery.insert(0, selectQuery);

        // For each series column, forms the SET clause for that column alone with the
        // prepared-statement constant and finds that text in the update. It then replaces the
        // clause's last character, taken as the placeholder, with the formula. With initial value
        // 10 and step 5, rows numbered 0, 1 and 2 get 10, 15 and 20.
        for(Map.Entry<Column, Series> entry : seriesColumnVsSeriesData.entrySet()){
            Column seriesColumn = entry.getKey();
            Series series = entry.getValue();
            TypeUtil.setType(tableName, seriesColumn);
            Map values = new HashMap();
            values.put(seriesColumn, QueryConstants.PREPARED_STMT_CONST);
            String formedSqlBeforeConstant = ZCLPostgresSqlGenerator.POSTGRES_SQL_GENERATOR.formSetClauseForUpdate(tableName, values);
            int indexOfPreparedStmtConst = updateQuery.indexOf(formedSqlBeforeConstant) + formedSqlBeforeConstant.length() - 1;
            StringBuilder appendingFormula = new StringBuilder();
            appendingFormula.append(series.getInitialValue());
            appendingFormula.append(" + ");
            appendingFormula.append("rowNumberValue * ").append(series.getStepValue());
            updateQuery.replace(indexOfPreparedStmtConst, indexOfPreparedStmtConst + 1, appendingFormula.toString());
        }
        // Builds the join condition on every key column; for key [A, B] on T it is '((T.A =
        // RowNumberedT.A) AND (T.B = RowNumberedT.B))'. The trailing ' AND ' left by the loop is
        // cut before the closing bracket.
        StringBuilder additionalCriteria = new StringBuilder();
        additionalCriteria.append("(");
        for(String pkColumnName : columnList){
            additionalCriteria.append("(").append(tableName).append(".").append(pkColumnName).append(" = ").append(cteTableName).append(".").append(pkColumnName).append(")").append(" AND ");
        }
        int lastANDIndex = additionalCriteria.lastIndexOf(" AND ");
        additionalCriteria.replace(lastANDIndex, lastANDIndex+" AND ".length(), "");
        additionalCriteria.append(")");
        // The search starts after the CTE text, so a WHERE inside the CTE is skipped.
        int indexOfWhere = updateQuery.indexOf("WHERE (", selectQuery.length());
        int criteriaStartIndex;
        StringBuilder fromClause = new StringBuilder();
        fromClause.append("FROM ").append(cteTableName).append(" ");
        // With an existing WHERE, 'FROM RowNumberedT ' goes just before it, and the key condition
        // plus ' AND ' goes right after 'WHERE ('. The original criteria stay intact and are ANDed
        // in. Without a WHERE, the FROM and a new WHERE are appended at the end.
        if(indexOfWhere != -1){
            updateQuery.insert(indexOfWhere, fromClause);
            criteriaStartIndex = indexOfWhere+fromClause.length()+"WHERE (".length();
            additionalCriteria.append(" AND ");
            updateQuery.insert(criteriaStartIndex, additionalCriteria);
        }
        else{
            updateQuery.append(" ").append(fromClause).append("WHERE ").append(additionalCriteria);
        }
    }
}
