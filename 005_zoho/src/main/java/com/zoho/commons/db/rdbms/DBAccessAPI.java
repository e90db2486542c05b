/*
 * Hands out one shared object per module name for reading and writing the database by several
 * routes. Reads either open a connection and wrap the result in a ZCDataSet, or go to DataAccess
 * or a persistence bean for a DataObject. Writes either run one SQL string built by
 * QueryConstructionUtil on a short-lived connection, or return a statement object (select, insert,
 * upsert, update, delete) that receives this instance. The shorter overloads mostly forward to a
 * fuller one with the shared default options.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceBean;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.db.rdbms.util.TransactionType;
import com.zoho.commons.exception.ZCLSQLException;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DBAccessAPI {
    private static final Logger LOGGER = Logger.getLogger(DBAccessAPI.class.getName());
    /**
     * Must stay declared above NO_MODULE_INSTANCE: static fields initialize in textual order, and
     * that field's initializer calls getInstance, which would hit a null map if this field came
     * later.
     */
    private final static Map<String, DBAccessAPI> DB_ACCESS_PROVIDER_MAP = new ConcurrentHashMap<>();
    /**
     * Created during class initialization through getInstance, so it is also stored in the map,
     * and getInstance("__no_module__") returns this same object.
     */
    private final static DBAccessAPI NO_MODULE_INSTANCE = getInstance("__no_module__"); // NO I18N
    /**
     * These two option objects are passed by reference to every overload that uses a default, so
     * all such calls share them.
     */
    private final static SelectQueryOptions DEFAULT_SELECT_QUERY_OPTIONS = new SelectQueryOptions();
    private final static WriteQueryOptions DEFAULT_WRITE_QUERY_OPTIONS = new WriteQueryOptions();
    private final String moduleName;

    /**
     * Private, so getInstance is the only way to get an instance and each module name maps to a
     * single object.
     */
    private DBAccessAPI(String moduleName) {
        this.moduleName = moduleName;
    }

    public static DBAccessAPI getNoModuleInstance() {
        return NO_MODULE_INSTANCE;
    }

    /**
     * computeIfAbsent creates at most one instance per name, even with concurrent callers, and
     * later calls return that one; a null name throws NullPointerException because
     * ConcurrentHashMap rejects null keys.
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
     * Opens a connection on the data source named in the options, runs the SQL built from the
     * query and options, and passes both the connection and the result to a new ZCDataSet. On
     * success the connection is left open for the dataset; this method closes it only when
     * something fails.
     */
    public ZCDataSet getDataSet(SelectQuery selectQuery, SelectQueryOptions queryOptions) throws ZCLSQLException {
        Connection conn = null;
        try {
            conn = Connection.getConnection(queryOptions.getDataSource(), this);
            return new ZCDataSet(conn, conn.executeQuery(selectQuery, QueryConstructionUtil.getSelectSql(selectQuery, queryOptions)));
        } catch (SQLException | QueryConstructionException ex) {
            LOGGER.log(Level.SEVERE, "[ZCL-RDBMS] Error while instantiating DataSet", ex);
            if (conn != null) conn.close();
            throw new ZCLSQLException(ex);
        } catch (ZCLSQLException | RuntimeException ex) {
            LOGGER.log(Level.SEVERE, "[ZCL-RDBMS] Error while instantiating DataSet", ex);
            if (conn != null) conn.close();
            throw ex;
        }
    }

    /**
     * The cast selects the PersistenceBean overload, since a bare null would match both it and the
     * TransactionType overload; the null bean then routes the read to DataAccess.
     */
    public DataObject getDataObject(SelectQuery query) throws DataAccessException {
        return getDataObject(query, (PersistenceBean) null);
    }

    /**
     * _REQUIRES and _SUPPORTS read through DataAccess.get, while _REQUIRES_NEW and _NO_SUPPORT
     * read through the Persistence bean looked up as "ZCLPersistence-NoTransaction". Any other
     * constant reaches the default and throws IllegalArgumentException, and a null type makes the
     * switch throw NullPointerException.
     */
    public DataObject getDataObject(SelectQuery selectQuery, TransactionType transactionType) throws Exception {
        switch (transactionType) {
            case _REQUIRES:
            case _SUPPORTS:
                return DataAccess.get(selectQuery);
            case _REQUIRES_NEW:
            case _NO_SUPPORT:
                return ((Persistence) BeanUtil.lookup("ZCLPersistence-NoTransaction")).get(selectQuery); // NO I18N
            default:
                throw new IllegalArgumentException("Unsupported transaction type: "+ transactionType);
        }
    }

    /**
     * A non-null bean does the read; with null, the static DataAccess.get is used instead.
     */
    public DataObject getDataObject(SelectQuery query, PersistenceBean bean) throws DataAccessException {
        return bean != null ? bean.get(query) : DataAccess.get(query);
    }

    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return update(dataObject, null);
    }

    /**
     * Same choice as the bean-based read: bean.update when a bean is given, otherwise
     * DataAccess.update.
     */
    public DataObject update(DataObject dataObject, PersistenceBean bean) throws DataAccessException {
        return bean != null ? bean.update(dataObject) : DataAccess.update(dataObject);
    }

    public SelectStatement getSelectStatement(SelectQuery query) throws ZCLSQLException {
        return getSelectStatement(query, DEFAULT_SELECT_QUERY_OPTIONS);
    }

    /**
     * The statement is given this instance, which ties it to this module.
     */
    public SelectStatement getSelectStatement(SelectQuery query, SelectQueryOptions queryOptions) throws ZCLSQLException {
        return new SelectStatement(query, queryOptions, this);
    }

    public InsertStatement getInsertStatement(String tableName, LinkedHashSet<Column> insertColumns) throws ZCLSQLException {
        return getInsertStatement(tableName, insertColumns, DEFAULT_WRITE_QUERY_OPTIONS);
    }

    /**
     * Turns the column set into a LinkedHashMap that gives every column
     * QueryConstants.PREPARED_STMT_CONST instead of a literal value, e.g. columns {A, B} become
     * {A=PREPARED_STMT_CONST, B=PREPARED_STMT_CONST}. LinkedHashMap keeps the set's iteration
     * order; the merge function is required by the four-argument toMap and never runs, since a set
     * holds no duplicate keys.
     */
    public InsertStatement getInsertStatement(String tableName, LinkedHashSet<Column> insertColumns, WriteQueryOptions queryOptions) throws ZCLSQLException {
        return getInsertStatement(tableName, insertColumns.stream().collect(Collectors.toMap(column -> column, column -> QueryConstants.PREPARED_STMT_CONST, (old, newV) -> old, LinkedHashMap::new)), queryOptions);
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

    /**
     * Each set becomes its own ordered column-to-PREPARED_STMT_CONST map, as in the insert
     * overload, so insert and update columns keep their separate orders.
     */
    public UpsertStatement getUpsertStatement(String tableName, LinkedHashSet<Column> insertColumns, LinkedHashSet<Column> updateColumns, WriteQueryOptions queryOptions) throws ZCLSQLException {
        return getUpsertStatement(tableName, insertColumns.stream().collect(Collectors.toMap(column -> column, column -> QueryConstants.PREPARED_STMT_CONST, (old, newV) -> old, LinkedHashMap::new)), updateColumns.stream().collect(Collectors.toMap(column -> column, column -> QueryConstants.PREPARED_STMT_CONST, (old, newV) -> old, LinkedHashMap::new)), queryOptions);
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

    /**
     * Same conversion for the update columns; criteria is passed on unchanged.
     */
    public UpdateStatement getUpdateStatement(String tableName, LinkedHashSet<Column> updateColumns, Criteria criteria, WriteQueryOptions queryOptions) throws ZCLSQLException {
        return getUpdateStatement(tableName, updateColumns.stream().collect(Collectors.toMap(column -> column, column -> QueryConstants.PREPARED_STMT_CONST, (old, newV) -> old, LinkedHashMap::new)), criteria, queryOptions);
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
     * Runs one insert on a connection from the no-argument Connection.getConnection(), and
     * try-with-resources closes it on success and failure alike; checked SQL and query-building
     * errors come back wrapped in ZCLSQLException. Unlike getDataSet, this instance is not passed
     * when getting the connection.
     */
    public void insert(String tableName, Map<Column, Object> insertValues, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructionUtil.getInsertSql(tableName, insertValues, writeQueryOptions));
        } catch (SQLException | QueryConstructionException e) {
            throw new ZCLSQLException(e);
        }
    }

    /**
     * The SQL is built from the table, the column names and the select query, then run with the
     * same connection handling as the map-based insert.
     */
    public void insert(String tableName, List<String> insertColumns, SelectQuery query) throws ZCLSQLException {
        try (Connection connection = Connection.getConnection()) {
            connection.execute(QueryConstructionUtil.getInsertSql(tableName, insertColumns, query));
        } catch (SQLException | QueryConstructionException e) {
            throw new ZCLSQLException(e);
        }
    }

    public void upsert(String tableName, Map<Column, Object> insertValues, Map<Column, Object> updateValues) throws ZCLSQLException {
        upsert(tableName, insertValues, updateValues, DEFAULT_WRITE_QUERY_OPTIONS);
    }

    /**
     * Same single-shot pattern: one upsert SQL string, executed and closed within this call.
     */
    public void upsert(String tableName, Map<Column, Object> insertValues, Map<Column, Object> updateValues, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructionUtil.getUpsertSql(tableName, insertValues, updateValues, writeQueryOptions));
        } catch (SQLException | QueryConstructionException e) {
            throw new ZCLSQLException(e);
        }
    }

    public void update(String tableName, Map<Column, Object> updateValues, Criteria criteria) throws ZCLSQLException {
        update(tableName, updateValues, criteria, DEFAULT_WRITE_QUERY_OPTIONS);
    }

    /**
     * Builds one update from the values and criteria; the connection is closed before the method
     * returns.
     */
    public void update(String tableName, Map<Column, Object> updateValues, Criteria criteria, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructionUtil.getUpdateSql(tableName, updateValues, criteria, writeQueryOptions));
        } catch (SQLException | QueryConstructionException e) {
            throw new ZCLSQLException(e);
        }
    }

    public void update(UpdateQuery updateQuery) throws ZCLSQLException {
        update(updateQuery, DEFAULT_WRITE_QUERY_OPTIONS);
    }

    /**
     * Same single-shot pattern, with the SQL taken from the UpdateQuery.
     */
    public void update(UpdateQuery updateQuery, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructionUtil.getUpdateSql(updateQuery, writeQueryOptions));
        } catch (SQLException | QueryConstructionException e) {
            throw new ZCLSQLException(e);
        }
    }

    public void delete(String tableName, Criteria criteria) throws ZCLSQLException {
        delete(tableName, criteria, DEFAULT_WRITE_QUERY_OPTIONS);
    }

    /**
     * One delete per call; the connection is closed before the method returns.
     */
    public void delete(String tableName, Criteria criteria, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructionUtil.getDeleteSql(tableName, criteria, writeQueryOptions));
        } catch (SQLException | QueryConstructionException e) {
            throw new ZCLSQLException(e);
        }
    }

    public void delete(DeleteQuery delQuery) throws ZCLSQLException {
        delete(delQuery, DEFAULT_WRITE_QUERY_OPTIONS);
    }

    /**
     * Same as the table-and-criteria delete, with the SQL taken from the DeleteQuery.
     */
    public void delete(DeleteQuery delQuery, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructionUtil.getDeleteSql(delQuery, writeQueryOptions));
        } catch (SQLException | QueryConstructionException e) {
            throw new ZCLSQLException(e);
        }
    }

    /**
     * Only SQLException is wrapped here; unchecked exceptions pass through, and try-with-resources
     * still closes the connection.
     */
    @Deprecated
    public void renameIndex(String tableName, String oldIndexName, String newIndexName) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructionUtil.getRenameIndexSql(tableName, oldIndexName, newIndexName));
        } catch (SQLException e) {
            throw new ZCLSQLException(e);
        }
    }
}
