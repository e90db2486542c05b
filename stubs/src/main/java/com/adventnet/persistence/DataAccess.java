// Stand-in for the host persistence layer's DataAccess: DataObject reads (rows grouped by table,
// null-padded join rows left out) and writes (INSERT of new rows with generated keys read back,
// UPDATE by primary key of changed rows) over RelationalAPI, and the JTA transaction manager.
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.internal.ThreadTransactionManager;

import javax.transaction.TransactionManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataAccess {
    private DataAccess() {
    }

    public static TransactionManager getTransactionManager() {
        return ThreadTransactionManager.INSTANCE;
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        RelationalAPI api = RelationalAPI.getInstance();
        List<Column> columns = query.getSelectColumns();
        Map<String, String> aliasToTable = new LinkedHashMap<>();
        query.getTableList().forEach(t -> aliasToTable.put(t.getTableAlias(), t.getTableName()));
        WritableDataObject dataObject = new WritableDataObject();
        Set<String> seen = new HashSet<>();
        try (Connection conn = api.getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(api.getSelectSQL(query))) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Row> rowByAlias = new LinkedHashMap<>();
                Map<String, Boolean> allNull = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String alias = i <= columns.size() && !"*".equals(columns.get(i - 1).getColumnName())
                            ? columns.get(i - 1).getTableAlias() : tableOf(md.getTableName(i), aliasToTable);
                    String table = aliasToTable.getOrDefault(alias, alias);
                    Row row = rowByAlias.computeIfAbsent(alias, a -> new Row(table));
                    Object value = rs.getObject(i);
                    row.set(md.getColumnLabel(i), value);
                    allNull.merge(alias, value == null, Boolean::logicalAnd);
                }
                for (Map.Entry<String, Row> e : rowByAlias.entrySet()) {
                    Row row = e.getValue();
                    if (!allNull.get(e.getKey()) && seen.add(e.getKey() + row.getValues())) {
                        row.markPersisted();
                        dataObject.addRow(row);
                    }
                }
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dataObject;
    }

    private static String tableOf(String dbTableName, Map<String, String> aliasToTable) {
        for (Map.Entry<String, String> e : aliasToTable.entrySet()) {
            if (e.getValue().equalsIgnoreCase(dbTableName)) {
                return e.getKey();
            }
        }
        return aliasToTable.keySet().iterator().next();
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        RelationalAPI api = RelationalAPI.getInstance();
        try (Connection conn = api.getConnection()) {
            SQLGenerator gen = api.getDBAdapter().getSQLGenerator();
            for (String table : dataObject.getTableNames()) {
                for (Iterator<Row> it = dataObject.getRows(table); it.hasNext(); ) {
                    Row row = it.next();
                    if (!row.isFromDatabase()) {
                        insert(conn, gen, row);
                    } else if (!row.getChangedColumns().isEmpty()) {
                        updateByKey(conn, gen, row);
                    }
                }
            }
        } catch (SQLException | MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dataObject;
    }

    private static void insert(Connection conn, SQLGenerator gen, Row row) throws SQLException {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        row.getValues().forEach((k, v) -> {
            if (v != null) {
                names.add(k);
                values.add(v);
            }
        });
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(gen.getDBSpecificTableName(row.getTableName())).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(gen.getDBSpecificColumnName(names.get(i)));
            marks.append(i == 0 ? "?" : ", ?");
        }
        sql.append(") VALUES (").append(marks).append(")");
        try (PreparedStatement ps = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    ResultSetMetaData md = keys.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String label = md.getColumnLabel(i);
                        if (row.get(label) == null) {
                            row.set(label, keys.getObject(i));
                        }
                    }
                }
            }
        }
        row.markPersisted();
    }

    private static void updateByKey(Connection conn, SQLGenerator gen, Row row) throws SQLException, MetaDataException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
        PrimaryKeyDefinition pk = td == null ? null : td.getPrimaryKey();
        if (pk == null) {
            throw new SQLException("No primary key known for " + row.getTableName());
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(gen.getDBSpecificTableName(row.getTableName())).append(" SET ");
        int n = 0;
        for (String col : row.getChangedColumns()) {
            sql.append(n++ == 0 ? "" : ", ").append(gen.getDBSpecificColumnName(col)).append(" = ?");
            params.add(row.get(col));
        }
        sql.append(" WHERE ");
        for (int i = 0; i < pk.getColumnList().size(); i++) {
            String col = pk.getColumnList().get(i);
            sql.append(i == 0 ? "" : " AND ").append(gen.getDBSpecificColumnName(col)).append(" = ?");
            params.add(row.get(col));
        }
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ps.executeUpdate();
        }
        row.markPersisted();
    }
}
