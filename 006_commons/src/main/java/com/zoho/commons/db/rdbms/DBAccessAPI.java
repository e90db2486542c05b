/*
 * Gives each module name one shared access object that reads and writes relational data in two
 * ways: direct SQL, built by the dialect-specific QueryConstructor and run on a Connection, and
 * the persistence layer's DataObject calls. Read methods get a Connection for the options' data
 * source and this instance. The direct write methods get one with no arguments and close it once
 * the statement has run. Overloads without options fall back to two shared defaults held in static
 * fields, and the get...Statement factories construct statement objects and pass this instance to
 * them.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceBean;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.db.rdbms.explain.ExplainAnalyzeParser;
import com.zoho.commons.db.rdbms.explain.ExplainAnalyzeRow;
import com.zoho.commons.db.rdbms.explain.ExplainRow;
import com.zoho.commons.db.rdbms.options.LockType;
import com.zoho.commons.db.rdbms.options.QueryHint;
import com.zoho.commons.db.rdbms.options.QueryOptions;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.db.rdbms.options.UnionQueryOptions;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DBAccessAPI {
	
	private static final Logger LOGGER = Logger.getLogger(DBAccessAPI.class.getName());
	/**
	 * Cache of one instance per module name. computeIfAbsent on the concurrent map makes callers
	 * racing with the same name receive the same object, and a null module name makes the map
	 * throw NullPointerException.
	 */
	private static final Map<String, DBAccessAPI> DB_ACCESS_PROVIDER_MAP = new ConcurrentHashMap<>();
	/**
	 * Created during static initialization through getInstance, so it must stay declared after the
	 * map field; placed above it, the map would still be null here and class initialization would
	 * fail. It is stored in the map like any other instance, so getInstance with the same name
	 * returns this object.
	 */
	private static final DBAccessAPI NO_MODULE_INSTANCE = getInstance("__no_module__");
	
	/**
	 * Shared default for select overloads that take no options. Its optimizer-hint, lock-type,
	 * data-source and straight-join setters throw UnsupportedOperationException, so no caller can
	 * change those settings on an object that every other caller also receives.
	 */
	private static final SelectQueryOptions DEFAULT_SELECT_QUERY_OPTIONS = new SelectQueryOptions() {
		@Override
		public QueryOptions addQueryOptimizerHints(QueryHint... optimizerHints) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public SelectQueryOptions setLockType(LockType lockType) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public SelectQueryOptions setDataSource(DataSource dataSource) {
			throw new UnsupportedOperationException();
		}

		@Override
		public SelectQueryOptions addStraightJoin() {
			throw new UnsupportedOperationException();
		}
	};
	/**
	 * Shared default for every write overload that takes no options; it is a plain
	 * WriteQueryOptions with no setters overridden.
	 */
	private static final WriteQueryOptions DEFAULT_WRITE_QUERY_OPTIONS = new WriteQueryOptions();
	
	/**
	 * Module this instance was created for; it is the cache key and stays fixed for the instance's
	 * lifetime.
	 */
	private final String moduleName;
	
	private DBAccessAPI(String moduleName) {
		this.moduleName = moduleName;
	}

	public static DBAccessAPI getNoModuleInstance() {
		return NO_MODULE_INSTANCE;
	}

	/**
	 * Returns the cached instance for the name and constructs it on first use; the private
	 * constructor makes this the only way to obtain one.
	 */
	public static DBAccessAPI getInstance(String moduleName) {
		return DB_ACCESS_PROVIDER_MAP.computeIfAbsent(moduleName, DBAccessAPI::new);
	}

	public String getModuleName() {
		return moduleName;
	}

	public ZCDataSet getDataSet(SelectQuery query) throws ZCLSQLException {
		return getDataSet(query, DEFAULT_SELECT_QUERY_OPTIONS);
	}

	/**
	 * Gets a Connection for the options' data source and this instance, builds the dialect SQL,
	 * executes it and wraps the connection with its result. On success the connection stays open
	 * and passes to the returned ZCDataSet, which the caller owns. It is closed here only when a
	 * step fails, including with a RuntimeException, and the cause is then wrapped in
	 * ZCLSQLException with the query in the message.
	 */
	public ZCDataSet getDataSet(SelectQuery selectQuery, SelectQueryOptions queryOptions) throws ZCLSQLException {
		Connection conn = null;
		try {
			conn = Connection.getConnection(queryOptions.getDataSource(), this);
			return new ZCDataSet(conn, conn.executeQuery(selectQuery, QueryConstructor.getInstance().getSelectSql(selectQuery, queryOptions)));
		} catch (SQLException | QueryConstructionException | MetaDataException | RuntimeException ex) {
			// conn is still null if getConnection itself failed, and then there is nothing to
			// close.
			if (conn != null) {
				conn.close();
			}
			throw ZCLSQLException.getException(ex, "Unable to fetch the DataSet for the given SelectQuery : %s", selectQuery);
		}
	}

	/**
	 * Same flow and connection ownership as the SelectQuery overload, with the SQL built by
	 * getUnionSql.
	 */
	public ZCDataSet getDataSet(UnionQuery unionQuery, UnionQueryOptions queryOptions) throws ZCLSQLException {
		Connection conn = null;
		try {
			conn = Connection.getConnection(queryOptions.getDataSource(), this);
			return new ZCDataSet(conn, conn.executeQuery(unionQuery, QueryConstructor.getInstance().getUnionSql(unionQuery, queryOptions)));
		} catch (SQLException | QueryConstructionException | MetaDataException | RuntimeException ex) {
			if (conn != null) {
				conn.close();
			}
			throw ZCLSQLException.getException(ex, "Unable to fetch the DataSet for the given UnionQuery : %s", unionQuery);
		}
	}
	
	/**
	 * Runs the EXPLAIN form of the select that the dialect builds and turns each result row into
	 * an ExplainRow.
	 */
	public Iterator<ExplainRow> getExplainData(SelectQuery selectQuery, SelectQueryOptions queryOptions) throws ZCLSQLException {
		// Both resources close when the block ends, on return or exception: the data set first,
		// then the connection.
		try (Connection conn = Connection.getConnection(queryOptions.getDataSource(), this);
					ZCDataSet zcDataSet = new ZCDataSet(conn, conn.executeQuery(QueryConstructor.getInstance().getExplainSelectSQL(selectQuery, queryOptions)))) {
			List<ExplainRow> explainRows = new ArrayList<>();
			while (zcDataSet.next()) {
				explainRows.add(new ExplainRow(zcDataSet));
			}
			// All rows are collected before the resources close, and the returned iterator walks
			// that list.
			return explainRows.iterator();
		} catch (SQLException | QueryConstructionException | RuntimeException | MetaDataException ex) {
			throw ZCLSQLException.getException(ex);
		}
	}

	/**
	 * Only the first row is read. Its value at index 1 is cast to String and passed to the parser,
	 * whose rows form the result. A ClassCastException from that cast is a RuntimeException, so it
	 * is wrapped like the SQL errors.
	 */
	public Iterator<ExplainAnalyzeRow> getExplainAnalyze(SelectQuery selectQuery, SelectQueryOptions queryOptions) throws ZCLSQLException {
		try (Connection conn = Connection.getConnection(queryOptions.getDataSource(), this);
					ZCDataSet zcDataSet = new ZCDataSet(conn, conn.executeQuery(QueryConstructor.getInstance().getExplainAnalyzeSelectSQL(selectQuery, queryOptions)))) {
			if (zcDataSet.next()) {
				return ExplainAnalyzeParser.getInstance().parseAndFormatForSelectSQL((String) zcDataSet.getValue(1)).iterator();
			}
			// An empty result gives an empty iterator, not an error.
			return Collections.emptyIterator();
		} catch (SQLException | QueryConstructionException | RuntimeException | MetaDataException ex) {
			throw ZCLSQLException.getException(ex);
		}
	}

	/**
	 * Union counterpart of the method above, using the union-specific SQL builder and parser.
	 */
	public Iterator<ExplainAnalyzeRow> getExplainAnalyze(UnionQuery selectQuery, UnionQueryOptions queryOptions) throws ZCLSQLException {
		try (Connection conn = Connection.getConnection(queryOptions.getDataSource(), this);
					ZCDataSet zcDataSet = new ZCDataSet(conn, conn.executeQuery(QueryConstructor.getInstance().getExplainAnalyzeUnionSQL(selectQuery, queryOptions)))) {
			if (zcDataSet.next()) {
				return ExplainAnalyzeParser.getInstance().parseAndFormatForUnionSQL((String) zcDataSet.getValue(1)).iterator();
			}
			return Collections.emptyIterator();
		} catch (SQLException | QueryConstructionException | RuntimeException | MetaDataException ex) {
			throw ZCLSQLException.getException(ex);
		}
	}

	// ==================== Persistence & DataAccess method  ================== //

	public DataObject getDataObject(SelectQuery query) throws DataAccessException {
		// The cast picks the PersistenceBean overload, which then reads through DataAccess. A bare
		// null would be ambiguous between the TransactionType and PersistenceBean overloads and
		// would not compile.
		return getDataObject(query, (PersistenceBean) null);
	}

	/**
	 * _REQUIRES and _SUPPORTS read through DataAccess. _REQUIRES_NEW and _NO_SUPPORT look up the
	 * bean registered as ZCLPersistence-NoTransaction on every call and read through it. Any other
	 * constant throws IllegalArgumentException, and a null transactionType throws
	 * NullPointerException when the switch evaluates it.
	 */
	public DataObject getDataObject(SelectQuery query, TransactionType transactionType) throws Exception {
		switch (transactionType) {
			case _REQUIRES:
			case _SUPPORTS:
				return DataAccess.get(query);
			case _REQUIRES_NEW:
			case _NO_SUPPORT:
				return ((Persistence) BeanUtil.lookup("ZCLPersistence-NoTransaction")).get(query);
			default:
				throw new IllegalArgumentException("Unsupported transaction type: " + transactionType);
		}
	}

	public DataObject getDataObject(SelectQuery query, PersistenceBean bean) throws DataAccessException {
		// A null bean falls back to the static DataAccess call.
		return bean != null ? bean.get(query) : DataAccess.get(query);
	}

	public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
		return DataAccess.get(tableName, criteria);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException {
		// The null bean makes the overload below use DataAccess.update.
		return update(dataObject, null);
	}

	public DataObject update(DataObject dobj, Persistence bean) throws DataAccessException {
		return bean != null ? bean.update(dobj) : DataAccess.update(dobj);
	}

	public SelectStatement getSelectStatement(SelectQuery query) throws ZCLSQLException {
		return getSelectStatement(query, DEFAULT_SELECT_QUERY_OPTIONS);
	}

	/**
	 * Constructs the statement with the given options and this instance; this method opens no
	 * connection itself.
	 */
	public SelectStatement getSelectStatement(SelectQuery query, SelectQueryOptions queryOptions) throws ZCLSQLException {
		return new SelectStatement(query, queryOptions, this);
	}

	public InsertStatement getInsertStatement(String tableName, LinkedHashSet<Column> insertColumns) throws ZCLSQLException {
		return getInsertStatement(tableName, insertColumns, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	public InsertStatement getInsertStatement(String tableName, LinkedHashSet<Column> insertColumns, WriteQueryOptions queryOptions) throws ZCLSQLException {
		// Each column is mapped to the prepared-statement constant through toPreparedValues, so
		// the statement is built with placeholders instead of literal values.
		return getInsertStatement(tableName, toPreparedValues(insertColumns), queryOptions);
	}

	/**
	 * Maps each column to QueryConstants.PREPARED_STMT_CONST, keeping the set's order. Typed as
	 * LinkedHashMap so the overloaded getXxxStatement calls resolve.
	 */
	private static LinkedHashMap<Column, Object> toPreparedValues(LinkedHashSet<Column> columns) {
		// For the columns {A, B} the result is {A=PREPARED_STMT_CONST, B=PREPARED_STMT_CONST} in
		// that order, and an empty set gives an empty map. The merge function keeps the first
		// value but never runs, because a set holds no duplicate columns. It is there because only
		// the four-argument toMap accepts the LinkedHashMap supplier.
		return columns.stream().collect(Collectors.toMap(column -> column, column -> QueryConstants.PREPARED_STMT_CONST, (old, newV) -> old, LinkedHashMap::new));
	}

	public InsertStatement getInsertStatement(String tableName, LinkedHashMap<Column, Object> insertValues) throws ZCLSQLException {
		return getInsertStatement(tableName, insertValues, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	public InsertStatement getInsertStatement(String tableName, LinkedHashMap<Column, Object> insertValues, WriteQueryOptions queryOptions) throws ZCLSQLException {
		return new InsertStatement(tableName, insertValues, queryOptions, this);
	}

	public UpsertStatement getUpsertStatement(String tableName, LinkedHashSet<Column> insertColumns, LinkedHashSet<Column> updateColumns) throws ZCLSQLException {
		return getUpsertStatement(tableName, insertColumns, updateColumns, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	public UpsertStatement getUpsertStatement(String tableName, LinkedHashSet<Column> insertColumns, LinkedHashSet<Column> updateColumns, WriteQueryOptions queryOptions) throws ZCLSQLException {
		// The insert and update columns are converted separately, so each map holds placeholders
		// only for its own set.
		return getUpsertStatement(
				tableName,
				toPreparedValues(insertColumns),
				toPreparedValues(updateColumns),
				queryOptions
		);
	}

	public UpsertStatement getUpsertStatement(String tableName, LinkedHashMap<Column, Object> insertValues, LinkedHashMap<Column, Object> updateValues) throws ZCLSQLException {
		return getUpsertStatement(tableName, insertValues, updateValues, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	public UpsertStatement getUpsertStatement(String tableName, LinkedHashMap<Column, Object> insertValues, LinkedHashMap<Column, Object> updateValues, WriteQueryOptions queryOptions) throws ZCLSQLException {
		return new UpsertStatement(tableName, insertValues, updateValues, queryOptions, this);
	}

	public UpdateStatement getUpdateStatement(String tableName, LinkedHashSet<Column> updateColumns, Criteria criteria) throws ZCLSQLException {
		return getUpdateStatement(tableName, updateColumns, criteria, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	public UpdateStatement getUpdateStatement(String tableName, LinkedHashSet<Column> updateColumns, Criteria criteria, WriteQueryOptions queryOptions) throws ZCLSQLException {
		return getUpdateStatement(tableName, toPreparedValues(updateColumns), criteria, queryOptions);
	}

	public UpdateStatement getUpdateStatement(String tableName, LinkedHashMap<Column, Object> updateValues, Criteria criteria) throws ZCLSQLException {
		return getUpdateStatement(tableName, updateValues, criteria, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	public UpdateStatement getUpdateStatement(String tableName, LinkedHashMap<Column, Object> updateValues, Criteria criteria, WriteQueryOptions queryOptions) throws ZCLSQLException {
		return new UpdateStatement(tableName, updateValues, criteria, queryOptions, this);
	}

	public UpdateStatement getUpdateStatement(UpdateQuery query) throws ZCLSQLException {
		return getUpdateStatement(query, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	public UpdateStatement getUpdateStatement(UpdateQuery query, WriteQueryOptions queryOptions) throws ZCLSQLException {
		return new UpdateStatement(query, queryOptions, this);
	}

	public DeleteStatement getDeleteStatement(String tableName, Criteria criteria) throws ZCLSQLException {
		return getDeleteStatement(tableName, criteria, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	public DeleteStatement getDeleteStatement(String tableName, Criteria criteria, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
		return new DeleteStatement(tableName, criteria, writeQueryOptions, this);
	}

	public DeleteStatement getDeleteStatement(DeleteQuery delQuery) throws ZCLSQLException {
		return getDeleteStatement(delQuery, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	public DeleteStatement getDeleteStatement(DeleteQuery delQuery, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
		return new DeleteStatement(delQuery, writeQueryOptions, this);
	}

	public void insert(String tableName, Map<Column, Object> insertValues) throws ZCLSQLException {
		insert(tableName, insertValues, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	/**
	 * Opens a connection with no data source or module argument, unlike the read methods, runs the
	 * dialect INSERT, and closes the connection on exit. Only SQLException and
	 * QueryConstructionException are wrapped here; a RuntimeException escapes unchanged.
	 */
	public void insert(String tableName, Map<Column, Object> insertValues, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
		try (Connection conn = Connection.getConnection()) {
			conn.execute(QueryConstructor.getInstance().getInsertSql(tableName, insertValues, writeQueryOptions));
		} catch (SQLException | QueryConstructionException e) {
			throw ZCLSQLException.getException(e);
		}
	}

	/**
	 * Takes column names as strings together with a SelectQuery, which the dialect turns into a
	 * single SQL string run on a fresh connection. MetaDataException is wrapped as well, because
	 * building from the query declares it.
	 */
	public void insert(String tableName, List<String> insertColumns, SelectQuery query) throws ZCLSQLException {
		try (Connection connection = Connection.getConnection()) {
			connection.execute(QueryConstructor.getInstance().getInsertSql(tableName, insertColumns, query));
		} catch (SQLException | QueryConstructionException | MetaDataException e) {
			throw ZCLSQLException.getException(e);
		}
	}

	public void upsert(String tableName, Map<Column, Object> insertValues, Map<Column, Object> updateValues) throws ZCLSQLException {
		upsert(tableName, insertValues, updateValues, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	/**
	 * Builds one upsert statement from the insert and update maps and runs it on a connection that
	 * is closed afterwards.
	 */
	public void upsert(String tableName, Map<Column, Object> insertValues, Map<Column, Object> updateValues, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
		try (Connection conn = Connection.getConnection()) {
			conn.execute(QueryConstructor.getInstance().getUpsertSql(tableName, insertValues, updateValues, writeQueryOptions));
		} catch (SQLException | QueryConstructionException | MetaDataException e) {
			throw ZCLSQLException.getException(e);
		}
	}

	public void update(String tableName, Map<Column, Object> updateValues, Criteria criteria) throws ZCLSQLException {
		update(tableName, updateValues, criteria, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	public void update(String tableName, Map<Column, Object> updateValues, Criteria criteria, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
		try (Connection conn = Connection.getConnection()) {
			conn.execute(QueryConstructor.getInstance().getUpdateSql(tableName, updateValues, criteria, writeQueryOptions));
		} catch (SQLException | QueryConstructionException e) {
			throw ZCLSQLException.getException(e);
		}
	}

	public void update(UpdateQuery updateQuery) throws ZCLSQLException {
		update(updateQuery, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	/**
	 * This is the only write path that passes the open connection into SQL construction, so the
	 * connection must be obtained before the SQL is built, inside the try.
	 */
	public void update(UpdateQuery updateQuery, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
		try (Connection conn = Connection.getConnection()) {
			conn.execute(QueryConstructor.getInstance().getUpdateSql(conn, updateQuery, writeQueryOptions));
		} catch (SQLException | QueryConstructionException | MetaDataException e) {
			throw ZCLSQLException.getException(e);
		}
	}

	public void delete(String tableName, Criteria criteria) throws ZCLSQLException {
		delete(tableName, criteria, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	public void delete(String tableName, Criteria criteria, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
		try (Connection conn = Connection.getConnection()) {
			conn.execute(QueryConstructor.getInstance().getDeleteSql(tableName, criteria, writeQueryOptions));
		} catch (SQLException | QueryConstructionException e) {
			throw ZCLSQLException.getException(e);
		}
	}

	public void delete(DeleteQuery delQuery) throws ZCLSQLException {
		delete(delQuery, DEFAULT_WRITE_QUERY_OPTIONS);
	}

	/**
	 * MetaDataException is not among the wrapped types because getDeleteSql does not declare it.
	 */
	public void delete(DeleteQuery delQuery, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
		try (Connection conn = Connection.getConnection()) {
			conn.execute(QueryConstructor.getInstance().getDeleteSql(delQuery, writeQueryOptions));
		} catch (SQLException | QueryConstructionException e) {
			throw ZCLSQLException.getException(e);
		}
	}

	@Deprecated
	public void renameIndex(String tableName, String oldIndexName, String newIndexName) throws ZCLSQLException {
		try (Connection conn = Connection.getConnection()) {
			conn.execute(QueryConstructor.getInstance().getRenameIndexSql(tableName, oldIndexName, newIndexName));
		} catch (SQLException e) {
			throw ZCLSQLException.getException(e);
		}
	}
}
