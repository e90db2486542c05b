/*
 * Lists the built-in column data types, which ColumnDataType.valueOf checks before the
 * user-defined ones.
 */
package com.zoho.commons.db.rdbms.enums;

public enum BasicDataType implements ColumnDataType
{
    INTEGER,
    BIGINT,
    DECIMAL,
    CHAR,
    SCHAR,
    BOOLEAN,
    FLOAT,
    DOUBLE,
    DATE,
    TIME,
    TIMESTAMP,
    DATETIME,
    BLOB,
    SBLOB,
    TINYINT
}
