/*
 * Declares the dialect-specific builder that turns query objects and column-value maps into SQL
 * strings, which DBAccessAPI then runs on its connections. getInstance picks the implementation
 * from the configured database type. Each builder declares only the checked exceptions its
 * construction can raise, and that decides what callers must catch and wrap.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.db.rdbms.options.UnionQueryOptions;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface QueryConstructor {

	/**
	 * As an interface field it is implicitly public static final, fetched once when the interface
	 * is initialized and shared by all implementations.
	 */
	RelationalAPI REL_API = RelationalAPI.getInstance();

	/**
	 * Reads the configured database type on every call and returns that type's constructor;
	 * nothing is cached here.
	 */
	static QueryConstructor getInstance() {
		return ZCLProperties.getDBType().getQueryConstructor();
	}

	/**
	 * Unlike getUnionSql, this builder may raise SQLException, so select callers must handle it
	 * too.
	 */
	String getSelectSql(SelectQuery selectQuery, SelectQueryOptions queryOptions) throws QueryConstructionException, MetaDataException, SQLException;

	String getUnionSql(UnionQuery unionQuery, UnionQueryOptions queryOptions) throws QueryConstructionException, MetaDataException;

	String getExplainSelectSQL(SelectQuery query, SelectQueryOptions queryOptions) throws QueryConstructionException, SQLException, MetaDataException;

	String getExplainAnalyzeSelectSQL(SelectQuery query, SelectQueryOptions queryOptions) throws QueryConstructionException, SQLException, MetaDataException;

	String getExplainAnalyzeUnionSQL(UnionQuery query, UnionQueryOptions queryOptions) throws QueryConstructionException, MetaDataException;

	String getInsertSql(String tableName, Map<Column, Object> insertValues, WriteQueryOptions writeQueryOptions) throws QueryConstructionException;

	String getInsertSql(String tableName, List<String> insertColumns, SelectQuery query) throws SQLException, QueryConstructionException, MetaDataException;

	/**
	 * Unlike the other builders, this one receives the caller's open Connection, which lets SQL
	 * construction use the same connection the statement will run on.
	 */
	String getUpdateSql(Connection conn, UpdateQuery updateQuery, WriteQueryOptions writeQueryOptions) throws QueryConstructionException, MetaDataException, SQLException;

	String getUpdateSql(String tableName, Map<Column, Object> updateValues, Criteria criteria, WriteQueryOptions writeQueryOptions) throws QueryConstructionException;

	String getDeleteSql(DeleteQuery delQuery, WriteQueryOptions writeQueryOptions) throws QueryConstructionException;

	String getDeleteSql(String tableName, Criteria criteria, WriteQueryOptions writeQueryOptions) throws QueryConstructionException;

	String getUpsertSql(String tableName, Map<Column, Object> insertValues, Map<Column, Object> updateValues, WriteQueryOptions writeQueryOptions) throws QueryConstructionException, MetaDataException;

	@Deprecated
	String getRenameIndexSql(String tableName, String oldIndexName, String newIndexName);

	// Time series db related
	String getInsertSqlForTimeSeriesDB(String tableName, Map<Column, Object> insertValues) throws QueryConstructionException;

	String getInsertSqlForTimeSeriesDB(String tableName, List<String> insertColumns, SelectQuery query) throws QueryConstructionException, MetaDataException;
}
