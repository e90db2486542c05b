// Stand-in for the host persistence layer's DataTypeManager: java.sql.Types type -> host data type name.
package com.adventnet.db.persistence.metadata;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public final class DataTypeManager {
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NAMES.put(Types.INTEGER, "INTEGER");
        NAMES.put(Types.SMALLINT, "INTEGER");
        NAMES.put(Types.TINYINT, "TINYINT");
        NAMES.put(Types.BIGINT, "BIGINT");
        NAMES.put(Types.DECIMAL, "DECIMAL");
        NAMES.put(Types.NUMERIC, "DECIMAL");
        NAMES.put(Types.CHAR, "CHAR");
        NAMES.put(Types.VARCHAR, "CHAR");
        NAMES.put(Types.NCHAR, "CHAR");
        NAMES.put(Types.NVARCHAR, "CHAR");
        NAMES.put(Types.LONGVARCHAR, "CHAR");
        NAMES.put(Types.CLOB, "CHAR");
        NAMES.put(Types.BOOLEAN, "BOOLEAN");
        NAMES.put(Types.BIT, "BOOLEAN");
        NAMES.put(Types.FLOAT, "FLOAT");
        NAMES.put(Types.REAL, "FLOAT");
        NAMES.put(Types.DOUBLE, "DOUBLE");
        NAMES.put(Types.DATE, "DATE");
        NAMES.put(Types.TIME, "TIME");
        NAMES.put(Types.TIMESTAMP, "TIMESTAMP");
        NAMES.put(Types.BLOB, "BLOB");
        NAMES.put(Types.BINARY, "BLOB");
        NAMES.put(Types.VARBINARY, "BLOB");
        NAMES.put(Types.LONGVARBINARY, "BLOB");
    }

    private DataTypeManager() {
    }

    public static boolean isDataTypeSupported(int sqlType) {
        return NAMES.containsKey(sqlType);
    }

    public static DataTypeDefinition getDataTypeDefinition(int sqlType) {
        String name = NAMES.get(sqlType);
        return name == null ? null : new DataTypeDefinition(name, sqlType);
    }
}
