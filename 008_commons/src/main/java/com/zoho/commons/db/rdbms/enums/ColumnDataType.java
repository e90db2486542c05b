/*
 * Gives built-in and user-defined column types one common type, and looks up a type by its
 * constant name.
 */
package com.zoho.commons.db.rdbms.enums;

public interface ColumnDataType
{
    /**
     * A name that BasicDataType rejects is retried in UserDefinedDataType, which throws
     * IllegalArgumentException if it is unknown there too. A null name throws
     * NullPointerException, which this method does not catch.
     */
    static ColumnDataType valueOf(final String dataType)
    {
        try {
            return BasicDataType.valueOf(dataType);
        }catch(final IllegalArgumentException ill) {
            return UserDefinedDataType.valueOf(dataType);
        }
    }

    String name();
}
