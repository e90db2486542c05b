/*
 * Fixed set of column data type names, declared without any attached values.
 */
package com.zoho.commons.db.rdbms.util;

public enum ColumnDataType {

    INTEGER, BIGINT, DECIMAL,CHAR, SCHAR,
    BOOLEAN, FLOAT, DOUBLE, DATE, TIME, TIMESTAMP,
    DATETIME, BLOB, SBLOB, TINYINT

}
