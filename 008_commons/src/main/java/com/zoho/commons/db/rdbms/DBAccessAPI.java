/*
 * Runs relational reads and writes for one named module. Reads either build SQL with the
 * configured QueryConstructor, run it on a Connection and wrap the result in a ZCDataSet, or hand
 * the query to DataAccess or a PersistenceBean for a DataObject. Writes either run one statement
 * on a connection that is closed right after, or return a statement object that holds its own
 * connection and a batch limit. Overloads without options fall back to shared default option
 * objects. Instances are cached by module name, so repeated lookups of one name return the same
 * object.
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
import com.zoho.commons.db.rdbms.pojo.ExplainRow;
import com.zoho.commons.db.rdbms.util.TransactionType;
import com.zoho.commons.exception.sql.ZCLSQLException;

import java.sql.SQLException;
import java.util.ArrayList;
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
     * Module name to instance cache; ConcurrentHashMap.computeIfAbsent creates at most one
     * instance per name even under concurrent lookups, and rejects a null name with a
     * NullPointerException.
     */
    private static final Map<String, DBAccessAPI> DB_ACCESS_PROVIDER_MAP = new ConcurrentHashMap<>();
    /**
     * Must stay below the map declaration: static fields initialise in textual order, and
     * getInstance would otherwise find the map still null during class initialisation and fail.
     */
    private static final DBAccessAPI NO_MODULE_INSTANCE = getInstance("__no_module__");
    /**
     * Shared by every overload that omits options, so all such calls use this one instance rather
     * than a fresh one each time.
     */
    private static final SelectQueryOptions DEFAULT_SELECT_QUERY_OPTIONS = new SelectQueryOptions();
    private static final WriteQueryOptions DEFAULT_WRITE_QUERY_OPTIONS = new WriteQueryOptions();
    private final String moduleName;


    private DBAccessAPI(String moduleName) {
        this.moduleName = moduleName;
    }

    public static DBAccessAPI getNoModuleInstance() {
        return NO_MODULE_INSTANCE;
    }

    /**
     * The constructor is private, so this is the only way to obtain an instance; the first call
     * for a name creates it and later calls return that cached object.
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
     * The connection comes from the data source named in the options and is tied to this instance;
     * on success it is left open and passed into the returned ZCDataSet together with the executed
     * result.
     */
    public ZCDataSet getDataSet(SelectQuery selectQuery, SelectQueryOptions queryOptions) throws ZCLSQLException {
        Connection conn = null;

        try {
            conn = Connection.getConnection(queryOptions.getDataSource(), this);

            return new ZCDataSet(conn, conn.executeQuery(selectQuery, QueryConstructor.getInstance().getSelectSql(selectQuery, queryOptions)));
        } catch (SQLException | QueryConstructionException | RuntimeException ex) {
            // Only reached on failure; conn is still null if getConnection itself threw, so the
            // check avoids a NullPointerException. Runtime exceptions are wrapped into
            // ZCLSQLException like SQL errors.
            if (conn != null) {
             conn.close();
            }

            throw ZCLSQLException.handleException(ex);
        }
    }

    /**
     * Runs an explain form of the select, not the select itself, and reads every row before
     * returning.
     */
    public Iterator<ExplainRow> getExplainData(SelectQuery selectQuery, SelectQueryOptions queryOptions) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection(queryOptions.getDataSource(), this);

             ZCDataSet zcDataSet = new ZCDataSet(conn,
                     conn.executeQuery(QueryConstructor.getInstance().getExplainSelectSQL(selectQuery, queryOptions)));
        ) {
            // Rows are copied into a list because try-with-resources closes the data set and then
            // the connection before the caller iterates; an empty plan yields an empty iterator.
            List<ExplainRow> explainRows = new ArrayList<>();

            while (zcDataSet.next()) {
                explainRows.add(new ExplainRow(zcDataSet));
            }

            return explainRows.iterator();
        } catch (SQLException | QueryConstructionException | RuntimeException ex) {
            throw ZCLSQLException.handleException(ex);
        }
    }

    //DataObject
    public DataObject getDataObject(SelectQuery query) throws DataAccessException {
        // The cast selects the PersistenceBean overload, since a bare null would also match the
        // TransactionType overload and the call would be ambiguous; a null bean means
        // DataAccess.get is used.
        return getDataObject(query, (PersistenceBean) null);
    }

    /**
     * _REQUIRES and _SUPPORTS read through DataAccess, while _REQUIRES_NEW and _NO_SUPPORT read
     * through a Persistence bean looked up by name on every call. Any other constant throws
     * IllegalArgumentException, and a null type throws NullPointerException at the switch.
     */
    public DataObject getDataObject(SelectQuery selectQuery, TransactionType transactionType) throws Exception {
        switch (transactionType) {
            case _REQUIRES:
            case _SUPPORTS:
                return DataAccess.get(selectQuery);
            case _REQUIRES_NEW:
            case _NO_SUPPORT:
                return ((Persistence) BeanUtil.lookup("ZCLPersistence-NoTransaction")).get(selectQuery);
            default:
                throw new IllegalArgumentException("Unsupported transaction type: " + transactionType);
        }
    }

    public DataObject getDataObject(SelectQuery query, PersistenceBean bean) throws DataAccessException {
        // With a bean the read goes through that bean; with null it goes through DataAccess.
        return bean != null ? bean.get(query) : DataAccess.get(query);
    }

    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    //updates
    public DataObject update(DataObject dataObject) throws Exception {
        // Null bean, so the update goes through DataAccess.update.
        return update(dataObject, null);
    }

    public DataObject update(DataObject dataObject, PersistenceBean bean) throws DataAccessException {
        return bean != null ? bean.update(dataObject) : DataAccess.update(dataObject);
    }

    //Stmt
    public SelectStatement getSelectStatement(SelectQuery query) throws ZCLSQLException {
        return getSelectStatement(query, DEFAULT_SELECT_QUERY_OPTIONS);
    }

    /**
     * Statement factories only construct the statement; each one opens its connection and prepares
     * its SQL in its constructor, so errors surface here as ZCLSQLException.
     */
    public SelectStatement getSelectStatement(SelectQuery query, SelectQueryOptions queryOptions) throws ZCLSQLException {
        return new SelectStatement(query, queryOptions, this);
    }

    public InsertStatement getInsertStatement(String tableName, LinkedHashSet<Column> insertColumns) throws ZCLSQLException {
        return getInsertStatement(tableName, insertColumns, DEFAULT_WRITE_QUERY_OPTIONS);
    }

    public InsertStatement getInsertStatement(String tableName, LinkedHashSet<Column> insertColumns, WriteQueryOptions queryOptions) throws ZCLSQLException {
        // Turns the column set into an ordered map that pairs each column with
        // QueryConstants.PREPARED_STMT_CONST in place of a literal value; LinkedHashMap keeps the
        // set's iteration order, e.g. {A, B} becomes {A=PREPARED_STMT_CONST,
        // B=PREPARED_STMT_CONST}. A set holds no duplicates, so the keep-old merge function is
        // never invoked and exists only because this toMap form requires one.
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

    public UpsertStatement getUpsertStatement(String tableName, LinkedHashSet<Column> insertColumns, LinkedHashSet<Column> updateColumns,
                                              WriteQueryOptions queryOptions) throws ZCLSQLException {
        // Both the insert and update column sets get the same treatment, each keeping its own
        // column order.
        return getUpsertStatement(tableName, insertColumns.stream().collect(Collectors.toMap(column -> column, column -> QueryConstants.PREPARED_STMT_CONST, (old, newV) -> old, LinkedHashMap::new)),
                updateColumns.stream().collect(Collectors.toMap(column -> column, column -> QueryConstants.PREPARED_STMT_CONST, (old, newV) -> old, LinkedHashMap::new)), queryOptions);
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
        // Built from an UpdateQuery instead of a table, value map and criteria; the options still
        // supply the batch limit.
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
     * Opens a connection with the no-argument Connection.getConnection, so the options here only
     * shape the generated SQL. The connection is closed after the single execute; runtime
     * exceptions are not caught and propagate unwrapped.
     */
    public void insert(String tableName, Map<Column, Object> insertValues, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructor.getInstance().getInsertSql(tableName, insertValues, writeQueryOptions));
        } catch (SQLException | QueryConstructionException e) {
            throw ZCLSQLException.handleException(e);
        }
    }

    /**
     * Inserts the rows produced by the select into the named columns of tableName, with no options
     * overload.
     */
    public void insert(String tableName, List<String> insertColumns, SelectQuery query) throws ZCLSQLException {
        try(Connection connection = Connection.getConnection()){
            connection.execute(QueryConstructor.getInstance().getInsertSql(tableName,insertColumns,query));
        }
        catch(SQLException | QueryConstructionException e){
            throw ZCLSQLException.handleException(e);
        }
    }

    public void upsert(String tableName, Map<Column, Object> insertValues, Map<Column, Object> updateValues) throws ZCLSQLException {
        upsert(tableName, insertValues, updateValues, DEFAULT_WRITE_QUERY_OPTIONS);
    }

    /**
     * Insert and update value maps are both passed to one upsert SQL built by the configured
     * QueryConstructor.
     */
    public void upsert(String tableName, Map<Column, Object> insertValues, Map<Column, Object> updateValues, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructor.getInstance().getUpsertSql(tableName, insertValues, updateValues, writeQueryOptions));
        } catch (SQLException | QueryConstructionException e) {
            throw ZCLSQLException.handleException(e);
        }
    }

    public void update(String tableName, Map<Column, Object> updateValues, Criteria criteria) throws ZCLSQLException {
        update(tableName, updateValues, criteria, DEFAULT_WRITE_QUERY_OPTIONS);
    }

    public void update(String tableName, Map<Column, Object> updateValues, Criteria criteria, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructor.getInstance().getUpdateSql(tableName, updateValues, criteria, writeQueryOptions));
        } catch (SQLException | QueryConstructionException e) {
            throw ZCLSQLException.handleException(e);
        }
    }

    public void update(UpdateQuery updateQuery) throws ZCLSQLException {
        update(updateQuery, DEFAULT_WRITE_QUERY_OPTIONS);
    }

    /**
     * Same single-statement path as the other writes, but the SQL comes from a prebuilt
     * UpdateQuery.
     */
    public void update(UpdateQuery updateQuery, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructor.getInstance().getUpdateSql(updateQuery, writeQueryOptions));
        } catch (SQLException | QueryConstructionException e) {
            throw ZCLSQLException.handleException(e);
        }
    }

    public void delete(String tableName, Criteria criteria) throws ZCLSQLException {
        delete(tableName, criteria, DEFAULT_WRITE_QUERY_OPTIONS);
    }

    public void delete(String tableName, Criteria criteria, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructor.getInstance().getDeleteSql(tableName, criteria, writeQueryOptions));
        } catch (SQLException | QueryConstructionException e) {
            throw ZCLSQLException.handleException(e);
        }
    }

    public void delete(DeleteQuery delQuery) throws ZCLSQLException {
        delete(delQuery, DEFAULT_WRITE_QUERY_OPTIONS);
    }

    public void delete(DeleteQuery delQuery, WriteQueryOptions writeQueryOptions) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructor.getInstance().getDeleteSql(delQuery, writeQueryOptions));
        } catch (SQLException | QueryConstructionException e) {
            throw ZCLSQLException.handleException(e);
        }
    }



    /**
     * getRenameIndexSql declares no checked exception, so only SQLException from opening or
     * executing is caught here.
     */
    @Deprecated
    public void renameIndex(String tableName, String oldIndexName, String newIndexName) throws ZCLSQLException {
        try (Connection conn = Connection.getConnection()) {
            conn.execute(QueryConstructor.getInstance().getRenameIndexSql(tableName, oldIndexName, newIndexName));
        } catch (SQLException e) {
            throw ZCLSQLException.handleException(e);
        }
    }
}
