// Stand-in for the host persistence layer's TypeUtil: sets a column's java.sql.Types type and
// data type name from the table metadata.
package com.adventnet.ds.query.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Table;

import java.util.List;

public final class TypeUtil {
    private TypeUtil() {
    }

    /** Sets the type of a plain column of the given table; unknown tables/columns leave it as is. */
    public static void setType(String tableName, Column column) {
        if (column == null || column.getColumnName() == null) {
            return;
        }
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column.getColumnName());
            if (cd != null) {
                column.setType(cd.sqlType());
                column.setDataType(cd.getDataType());
            }
        } catch (MetaDataException e) {
            // left untyped
        }
    }

    /** Resolves the alias against the given tables (Table objects or names), then as setType(String, Column). */
    public static void setType(String tableAlias, Column column, List tables) {
        String tableName = tableAlias;
        if (tables != null) {
            for (Object t : tables) {
                if (t instanceof Table && ((Table) t).getTableAlias().equals(tableAlias)) {
                    tableName = ((Table) t).getTableName();
                    break;
                }
            }
        }
        setType(tableName, column);
    }
}
