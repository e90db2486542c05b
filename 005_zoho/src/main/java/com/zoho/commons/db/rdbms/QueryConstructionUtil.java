/*
 * Builds SQL text for selects, inserts, insert-from-select, updates, deletes, upserts, index
 * renames and time-series inserts. Most builders ask the shared RelationalAPI for base SQL and
 * then splice extras into the string. Options objects supply a lock suffix for selects and
 * optimizer hints, which every builder taking options inserts right after the leading keyword.
 * Updates turn Series values into session-variable increments, and a ZCLDeleteQueryImpl delete
 * gets an explicit list of table aliases to delete from. Every builder that returns a String
 * passes it through logSql, and SelectStatement and UpdateStatement prepare that text on a
 * connection.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.util.TypeUtil;
import com.adventnet.sas.ds.mysql.SASMysqlSQLGenerator;
import com.zoho.commons.db.rdbms.datatype.Series;
import com.zoho.commons.db.rdbms.options.LockType;
import com.zoho.commons.db.rdbms.options.QueryHint;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.ZCLException;
import com.zoho.distdb.DistDBDataAccess;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("Duplicates")
public class QueryConstructionUtil {

  private static final Logger LOGGER = Logger.getLogger(QueryConstructionUtil.class.getName());
  /**
   * Package-private, so that RelAPIUtil, Statement and SelectStatement run their work through this
   * same RelationalAPI instance.
   */
  static final RelationalAPI REL_API = RelationalAPI.getInstance();

  private QueryConstructionUtil() {
  }

  static String getSelectSql(SelectQuery query, SelectQueryOptions queryOptions) throws QueryConstructionException {
    // Only a column literally named "*", in any case, sends the query through getModifiedQuery;
    // the returned query is then used for SQL generation and the lock check below.
    if (query.getSelectColumns().stream().anyMatch(column -> column.getColumnName() != null && column.getColumnName().equalsIgnoreCase("*"))) {
      query = (SelectQuery) REL_API.getModifiedQuery(query);
    }

    StringBuilder sqlBuilder = new StringBuilder(REL_API.getSelectSQL(query).trim());

    // A lock already set on the query wins; the options' lock type is then only logged, and only
    // when it is something other than NONE.
    if (query.getLockStatus()) {
      if (queryOptions.getLockType() != LockType.NONE) {
        LOGGER.log(Level.SEVERE, "LockType {0} from QueryOption ignored", new Object[]{queryOptions.getLockType()});
      }
    } else {
      sqlBuilder.append(queryOptions.getLockType().getLockString());
    }

    // Hints are inserted at a fixed offset near the start, so the lock suffix appended above does
    // not move their position.
    insertQueryHints(sqlBuilder, queryOptions.getQueryHints());

    return logSql(sqlBuilder.toString());
  }

  static String getInsertSql(String tableName, Map<Column, Object> insertValues, WriteQueryOptions queryOptions) throws QueryConstructionException {
    StringBuilder sqlBuilder = new StringBuilder(REL_API.getInsertSQL(tableName, insertValues).trim());

    insertQueryHints(sqlBuilder, queryOptions.getQueryHints());

    return logSql(sqlBuilder.toString());
  }

  /**
   * Builds "INSERT INTO table (c1, c2) SELECT ..." with the SQL generator's table and column
   * quoting, so the select's column order must match insertColumns.
   */
  static String getInsertSql(String tableName, List<String> insertColumns, SelectQuery selectQuery) throws SQLException, QueryConstructionException {
    SQLGenerator sqlGenerator = REL_API.getDBAdapter().getSQLGenerator();

    StringBuilder sqlBuilder = new StringBuilder("INSERT INTO ");
    sqlBuilder.append(sqlGenerator.getDBSpecificTableName(tableName)).append(" (");
    Set<String> columnSet = new HashSet<>();

    for (int i = 0; i < insertColumns.size(); i++) {
      String columnName = insertColumns.get(i).trim();
      // Names are trimmed before this check, so " id" and "id" count as duplicates, and a repeated
      // blank name is reported as a duplicate rather than as unexpected.
      if (!columnSet.add(columnName)) {
        throw new ZCLException("Duplicate column name found " + columnName);
      }
      if (StringUtils.isBlank(columnName) || columnName.equalsIgnoreCase("*")) {
        throw new ZCLException("Unexpected column name " + columnName);
      }
      sqlBuilder.append(sqlGenerator.getDBSpecificColumnName(columnName));
      // A comma goes only between names, so ["id","name"] yields "(<id>, <name>) ". An empty list
      // yields "() ".
      if (i != (insertColumns.size() - 1)) {
        sqlBuilder.append(", ");
      }
    }

    sqlBuilder.append(") ");
    sqlBuilder.append(REL_API.getSelectSQL(selectQuery));

    return logSql(sqlBuilder.toString());
  }

  static String getUpdateSql(UpdateQuery query, WriteQueryOptions queryOptions) throws QueryConstructionException {
    Map<Column, Object> updateColumnVsValue = query.getUpdateColumns();
    Map<Column, Series> seriesColumnVsValue = new LinkedHashMap<>();

    // Each Series value is replaced in the map by the prepared-statement constant, so the
    // generated SET clause holds a placeholder that addSeriesColumnUpdateClause rewrites later.
    // The LinkedHashMap keeps series in map order, which fixes their variable numbers.
    for (Map.Entry<Column, Object> entry : updateColumnVsValue.entrySet()) {
      if (entry.getValue() instanceof Series) {
        seriesColumnVsValue.put(entry.getKey(), (Series) entry.getValue());
        entry.setValue(QueryConstants.PREPARED_STMT_CONST);
      }
    }

    StringBuilder sqlBuilder = new StringBuilder(REL_API.getUpdateSQL(query).trim());

    insertQueryHints(sqlBuilder, queryOptions.getQueryHints());

    // The series rewrite runs after hints are inserted and searches the finished string for " SET
    // ".
    if (!seriesColumnVsValue.isEmpty()) {
      addSeriesColumnUpdateClause(sqlBuilder, seriesColumnVsValue, query.getTableName());
    }

    return logSql(sqlBuilder.toString());
  }

  static String getUpdateSql(String tableName, Map<Column, Object> updateValues, Criteria criteria, WriteQueryOptions queryOptions) throws QueryConstructionException {
    StringBuilder sqlBuilder = new StringBuilder(REL_API.getUpdateSQL(tableName, updateValues, criteria).trim());

    insertQueryHints(sqlBuilder, queryOptions.getQueryHints());

    return logSql(sqlBuilder.toString());
  }

  static String getDeleteSql(DeleteQuery query, WriteQueryOptions queryOptions) throws QueryConstructionException {
    StringBuilder sqlBuilder;
    // Only a ZCLDeleteQueryImpl gets the multi-table form; any other DeleteQuery uses the
    // RelationalAPI SQL unchanged.
    if (query instanceof ZCLDeleteQueryImpl) {
      sqlBuilder = getDeleteSql((ZCLDeleteQueryImpl) query);
    } else {
      sqlBuilder = new StringBuilder(REL_API.getDeleteSQL(query).trim());
    }

    insertQueryHints(sqlBuilder, queryOptions.getQueryHints());

    return logSql(sqlBuilder.toString());
  }

  /**
   * Builds a plain delete from the first table with the query's joins and criteria, then rewrites
   * its head so it names the aliases of getTablesToBeDeleted. Hints are not added here; the
   * calling overload adds them.
   */
  static StringBuilder getDeleteSql(ZCLDeleteQueryImpl query) throws QueryConstructionException {
    Table baseTable = (Table) query.getTableList().get(0);
    Criteria criteria = query.getCriteria();
    List<Join> joins = query.getJoins();
    List<Table> tablesToBeDeleted = query.getTablesToBeDeleted();

    DeleteQuery deleteQuery = new DeleteQueryImpl(baseTable);
    joins.forEach(deleteQuery::addJoin);
    deleteQuery.setCriteria(criteria);
    StringBuilder deleteQueryStr = new StringBuilder(REL_API.getDeleteSQL(deleteQuery).trim());

    // The check runs after the base SQL has been generated, so an empty delete list still costs
    // one generation before it throws.
    if (tablesToBeDeleted.size() == 0) {
      throw new QueryConstructionException("At least one table must be specified in delete clause in ZCL Delete query");
    }

    // Aliases are quoted with the MySQL generator's table-name rule and joined with ", ", then
    // followed by a space.
    String tableAlias = ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.getDBSpecificTableName(tablesToBeDeleted.get(0).getTableAlias());
    StringBuilder tableList = new StringBuilder(tableAlias);
    for (int i = 1; i < tablesToBeDeleted.size(); i++) {
      tableList.append(", ");
      Table table = tablesToBeDeleted.get(i);
      tableAlias = ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.getDBSpecificTableName(table.getTableAlias());
      tableList.append(tableAlias);
    }
    tableList.append(" ");

    String delete_from_ = "DELETE FROM ";
    // With base table "Foo", this removes 3 + 3 = 6 characters starting at index 12, just after
    // "DELETE FROM ". The alias list is then inserted at that same index.
    deleteQueryStr.replace(delete_from_.length(), delete_from_.length() + baseTable.getTableName().length() + 3, "");
    deleteQueryStr.insert(delete_from_.length(), tableList);

    return deleteQueryStr;
  }

  static String getDeleteSql(String tableName, Criteria criteria, WriteQueryOptions queryOptions) throws QueryConstructionException {
    StringBuilder sqlBuilder = new StringBuilder(REL_API.getDeleteSQL(tableName, criteria).trim());

    insertQueryHints(sqlBuilder, queryOptions.getQueryHints());

    return logSql(sqlBuilder.toString());
  }

  static String getUpsertSql(String tableName, Map<Column, Object> insertValues, Map<Column, Object> updateValues, WriteQueryOptions queryOptions) throws QueryConstructionException {
    StringBuilder sqlBuilder = new StringBuilder(REL_API.getInsertSQL(tableName, insertValues).trim());

    // ON DUPLICATE KEY UPDATE is added only for a non-null, non-empty update map. Otherwise the
    // result is a plain insert with hints.
    if (updateValues != null && updateValues.size() > 0) {
      sqlBuilder.append(" ON DUPLICATE KEY UPDATE ");
      addUpdateClause(sqlBuilder, updateValues, tableName);
    }

    insertQueryHints(sqlBuilder, queryOptions.getQueryHints());

    return logSql(sqlBuilder.toString());
  }

  @Deprecated
  static String getRenameIndexSql(String tableName, String oldIndexName, String newIndexName) {
    //currently works only for MySQL
    StringBuilder sqlBuilder = new StringBuilder("ALTER TABLE ").append(ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.getDBSpecificTableName(Objects.requireNonNull(tableName))).append(" RENAME INDEX ").append(ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.getConstraintName(Objects.requireNonNull(oldIndexName))).append(" TO ").append(ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.getConstraintName(Objects.requireNonNull(newIndexName)));

    return logSql(sqlBuilder.toString());
  }


  static String getInsertSqlForTimeSeriesDB(String tableName, Map<Column, Object> values) throws QueryConstructionException {
    // Uses the DistDBDataAccess adapter's generator, not REL_API, and adds no hints.
    String sql = DistDBDataAccess.getDBAdapter().getSQLGenerator().getSQLForInsert(tableName, values);

    return logSql(sql);
  }

  private static void insertQueryHints(StringBuilder sqlBuilder, List<QueryHint> hints) {
    if (hints != null && hints.size() > 0) {
      StringBuilder optimizerBlock = new StringBuilder(" /*+ ");
      for (QueryHint hint : hints) {
        optimizerBlock.append(" ").append(hint.getStringForSql());
      }
      optimizerBlock.append(" */ ");
      // Offset 6 falls just after a six-letter leading keyword such as SELECT, INSERT, UPDATE or
      // DELETE, which is where the trimmed SQL text begins.
      sqlBuilder.insert(6, optimizerBlock);
    }
  }

  /**
   * Returns its input unchanged, so builders can log and return in one call. The text is formatted
   * only when FINE is enabled.
   */
  private static String logSql(String sql) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.log(Level.FINE, "[ZCL] - SQL : {0}", new Object[]{sql});
    }

    return sql;
  }

  /** Appends the SET clause used by ON DUPLICATE KEY UPDATE.
   *
   * @param sqlBuilder
   * @param updateValues
   * @param tableName
   */
  private static void addUpdateClause(StringBuilder sqlBuilder, Map<Column, Object> updateValues, String tableName) throws QueryConstructionException {
    // Column types are set from the table's metadata before the SET clause is formed from the same
    // map.
    updateValues.forEach((column, value) -> TypeUtil.setType(tableName, column));
    sqlBuilder.append(ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.formSetClauseForUpdate(tableName, updateValues));
  }

  /**
   * Each override only delegates to super. Redeclaring the members in this package lets
   * QueryConstructionUtil call them on the single shared instance below, including the protected
   * ones.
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

  // Each series column gets a session variable initialised through a joined derived table,
  // and its SET placeholder is replaced by an increment of that variable.
  static void addSeriesColumnUpdateClause(StringBuilder sqlBuilder, Map<Column, Series> updateColumnVsSeriesData, String tableName) throws QueryConstructionException {
    int fieldCount = 1;
    String variableName = "@SerialFieldInitialValue";

    for (Map.Entry<Column, Series> entry : updateColumnVsSeriesData.entrySet()) {
      Series series = entry.getValue();
      long initialValue = series.getInitialValue();
      long stepValue = series.getStepValue();

      // Starting at initial minus step makes the first increment yield the initial value. For
      // initial 10 and step 5 this gives " join(SELECT @SerialFieldInitialValue1:=5) ALIAS1", so
      // rows get 10, 15, 20 and so on.
      StringBuilder initializeSeriesColumnValue = new StringBuilder(" join(SELECT ").append(variableName).append(fieldCount).append(":=").append((initialValue - stepValue)).append(") ALIAS").append(fieldCount);

      // " SET " is searched again on every pass because the earlier inserts shift positions. Each
      // derived table goes just before the first match.
      int setClauseIndex = sqlBuilder.indexOf(" SET ");
      sqlBuilder.insert(setClauseIndex, initializeSeriesColumnValue);

      Column seriesColumn = entry.getKey();
      TypeUtil.setType(tableName, seriesColumn);
      String setSeriesColumn = ZCLMysqlSqlGenerator.MYSQL_SQL_GENERATOR.formSetClauseForUpdate(tableName, new HashMap() {{
        put(seriesColumn, QueryConstants.PREPARED_STMT_CONST);
      }});
      // The SET fragment for this column alone, with a placeholder, is formed again and looked up
      // in the full SQL. Its last character is taken as the placeholder position.
      int indexOfPreparedStmtConstant = sqlBuilder.indexOf(setSeriesColumn);
      indexOfPreparedStmtConstant = indexOfPreparedStmtConstant + setSeriesColumn.length() - 1;

      // The placeholder becomes "@SerialFieldInitialValue1:=@SerialFieldInitialValue1+5", which
      // adds the step to the variable and assigns the result to the column.
      StringBuilder updateSeriesColumnValue = new StringBuilder().append(variableName).append(fieldCount).append(":=").append(variableName).append(fieldCount).append("+").append(stepValue);

      sqlBuilder.replace(indexOfPreparedStmtConstant, indexOfPreparedStmtConstant + 1, updateSeriesColumnValue.toString());

      fieldCount++;
    }
  }
}
