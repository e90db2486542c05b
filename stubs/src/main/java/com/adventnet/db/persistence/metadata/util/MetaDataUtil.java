// Stand-in for the host persistence layer's MetaDataUtil: table definitions read from JDBC
// DatabaseMetaData (cached), and host data type names mapped to java.sql.Types.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.zoho.conf.Configuration;
import com.zoho.distdb.DistDBDataAccess;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class MetaDataUtil {
    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();

    private MetaDataUtil() {
    }

    /** Null when the table does not exist. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        if (tableName == null) {
            return null;
        }
        TableDefinition cached = CACHE.get(tableName);
        if (cached != null) {
            return cached;
        }
        try {
            TableDefinition td;
            try (Connection conn = RelationalAPI.getInstance().getConnection()) {
                td = read(conn, tableName);
            }
            // The host's metadata also knows the tables of the time-series database.
            if (td == null && Configuration.getString("distdb.url") != null) {
                try (Connection distConn = DistDBDataAccess.getConnection()) {
                    td = read(distConn, tableName);
                }
            }
            if (td != null) {
                CACHE.put(tableName, td);
            }
            return td;
        } catch (Exception e) {
            throw new MetaDataException("Cannot read the definition of " + tableName, e);
        }
    }

    private static TableDefinition read(Connection conn, String tableName) throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        for (String name : new String[]{tableName, tableName.toLowerCase(), tableName.toUpperCase()}) {
            TableDefinition td = read(md, conn.getCatalog(), tableName, name);
            if (td != null) {
                return td;
            }
        }
        return null;
    }

    private static TableDefinition read(DatabaseMetaData md, String catalog, String tableName, String dbName) throws SQLException {
        TableDefinition td = null;
        try (ResultSet rs = md.getColumns(catalog, null, dbName, null)) {
            while (rs.next()) {
                if (td == null) {
                    td = new TableDefinition(tableName);
                }
                String column = rs.getString("COLUMN_NAME");
                int type = rs.getInt("DATA_TYPE");
                boolean generated = "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"));
                String typeName = DataTypeManager.isDataTypeSupported(type) ? DataTypeManager.getDataTypeDefinition(type).getDataType() : rs.getString("TYPE_NAME");
                td.addColumnDefinition(new ColumnDefinition(tableName, column, type, typeName,
                        generated ? new UniqueValueGeneration(tableName + "." + column) : null));
            }
        }
        if (td != null) {
            Map<Integer, String> keyColumns = new TreeMap<>();
            String pkName = null;
            try (ResultSet rs = md.getPrimaryKeys(catalog, null, dbName)) {
                while (rs.next()) {
                    keyColumns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                    pkName = rs.getString("PK_NAME");
                }
            }
            if (!keyColumns.isEmpty()) {
                td.setPrimaryKey(new PrimaryKeyDefinition(pkName, new ArrayList<>(keyColumns.values())));
            }
        }
        return td;
    }


    /** Host data type name (BasicDataType / UserDefinedDataType names) -> java.sql.Types. */
    public static int getJavaSQLType(String dataType) {
        switch (dataType == null ? "" : dataType.toUpperCase()) {
            case "INTEGER":
                return Types.INTEGER;
            case "BIGINT":
                return Types.BIGINT;
            case "TINYINT":
            case "SIGNEDTINYINT":
                return Types.TINYINT;
            case "DECIMAL":
                return Types.DECIMAL;
            case "BOOLEAN":
                return Types.BOOLEAN;
            case "FLOAT":
                return Types.FLOAT;
            case "DOUBLE":
                return Types.DOUBLE;
            case "DATE":
                return Types.DATE;
            case "TIME":
                return Types.TIME;
            case "TIMESTAMP":
            case "DATETIME":
                return Types.TIMESTAMP;
            case "BLOB":
            case "SBLOB":
                return Types.LONGVARBINARY;
            case "CHAR":
            case "SCHAR":
            case "NCHAR":
            case "CTEXT":
            case "CTEXT_OEK":
            case "SEARCHABLE_CTEXT":
            case "SEARCHABLE_CTEXT_OEK":
            case "ANNOTATION":
                return Types.VARCHAR;
            case "TRANSFORMATIONSCRIPT":
                return Types.LONGVARCHAR;
            default:
                return Types.OTHER;
        }
    }

}
