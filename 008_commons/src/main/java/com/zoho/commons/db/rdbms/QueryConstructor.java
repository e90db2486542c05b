/*
 * Declares the SQL builders that turn query objects, table names, column maps and criteria into
 * SQL strings for one database type. Callers obtain the implementation through getInstance and
 * then execute or prepare the returned string themselves, as DBAccessAPI and the statement classes
 * do.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.util.PropertiesUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface QueryConstructor {
    /**
     * Interface fields are implicitly static and final, so this RelationalAPI instance is fetched
     * once when the interface is initialised and shared by every implementation.
     */
    RelationalAPI REL_API = RelationalAPI.getInstance();

    /**
     * Resolves the builder from the configured database type on each call instead of caching it
     * here.
     */
    public static QueryConstructor getInstance() {
        return PropertiesUtil.DB_TYPE.getQueryConstructor();
    }

    String getSelectSql(SelectQuery selectQuery, SelectQueryOptions queryOptions) throws QueryConstructionException;

    String getExplainSelectSQL(SelectQuery selectQuery, SelectQueryOptions queryOptions) throws QueryConstructionException;

    String getInsertSql(String tableName, Map<Column, Object> insertValues, WriteQueryOptions writeQueryOptions) throws QueryConstructionException;

    /**
     * Builds an insert that takes its rows from a select; insertColumns are plain column names
     * matched to the select's output.
     */
    String getInsertSql(String tableName, List<String> insertColumns, SelectQuery query) throws SQLException, QueryConstructionException;

    String getUpdateSql(UpdateQuery updateQuery, WriteQueryOptions writeQueryOptions) throws QueryConstructionException;

    String getUpdateSql(String tableName, Map<Column, Object> updateValues, Criteria criteria, WriteQueryOptions writeQueryOptions) throws QueryConstructionException;

    String getDeleteSql(DeleteQuery delQuery, WriteQueryOptions writeQueryOptions) throws QueryConstructionException;

    String getDeleteSql(String tableName, Criteria criteria, WriteQueryOptions writeQueryOptions) throws QueryConstructionException;

    String getUpsertSql(String tableName, Map<Column, Object> insertValues, Map<Column, Object> updateValues, WriteQueryOptions writeQueryOptions) throws QueryConstructionException;

    @Deprecated
    String getRenameIndexSql(String tableName, String oldIndexName, String newIndexName);

    String getInsertSqlForTimeSeriesDB(String tableName, Map<Column, Object> insertValues) throws QueryConstructionException;

    String getInsertSqlForTimeSeriesDB(String tableName, List<String> insertColumns, SelectQuery query) throws QueryConstructionException;
}
