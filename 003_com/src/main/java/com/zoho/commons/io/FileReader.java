package com.zoho.commons.io;

import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.ex.DataValidationException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Typed access follows a fixed order: readHeaderRow, then setColumnDataTypes with one type per
 * header column, then readDataRow for each row. The byte-level read methods return a negative
 * count at end of stream. Being AutoCloseable, an instance can be used in try-with-resources.
 */
public interface FileReader extends AutoCloseable {

    /**
     * reads bytes from stream random object based on buffer length and store them
     * in a given buffer.
     *
     * @param b
     * @return integer count minus means EOF
     * @throws IOException
     */
    int read(byte[] b) throws IOException;

    /**
     * reads bytes from stream random object based on buffer length and store them
     * in a given buffer.
     *
     * @param b
     * @param off
     * @param len
     * @return integer count minus means EOF
     * @throws IOException
     */
    int read(byte[] b, int off, int len) throws IOException;

    /**
     * read and return the header row of this file
     *
     * @return String[] - header row
     * @throws Exception
     */
    String[] readHeaderRow() throws Exception;

    /**
     * set ColumnDataTypes afer reading the HeaderRow
     * It helps to convert String to ColumnDataType Classes in CSVReader
     *
     * @param types
     * @throws com.zoho.commons.io.ex.DataValidationException
     */
    void setColumnDataTypes(ColumnDataType[] types) throws DataValidationException;

    /**
     * read and return the Object[] based on the ColumnDataTypes
     * It helps to convert String to ColumnDataType Classes in CSVReader
     * Allowed Classes in the Object[] array
     * ColumnDataType - BOOLEAN -> Boolean
     * ColumnDataType.INTEGER -> Integer
     * ColumnDataType.TINYINT -> Integer
     * ColumnDataType.SIGNEDTINYINT -> Integer
     * ColumnDataType.BIGINT -> Long
     * ColumnDataType.FLOAT -> Float
     * ColumnDataType.DOUBLE -> Double
     * ColumnDataType.DATE -> java.sql.Date
     * ColumnDataType.DATETIME -> java.sql.Timestamp
     * ColumnDataType.TIME -> java.sql.Time
     * ColumnDataType.CHAR -> String(Small String)
     * ColumnDataType.TIMESTAMP -> java.sql.Timestamp
     * ColumnDataType.BLOB -> byte[]
     * ColumnDataType.SEARCHABLE_CTEXT -> String(Large String)
     * ColumnDataType.ANNOTATION -> String(Large String)
     * ColumnDataType.CTEXT_OEK -> String(Large String)
     * ColumnDataType.TRANSFORMATIONSCRIPT -> String(Large String)
     *
     * @return Object[] - column values
     * @throws Exception
     */
    Object[] readDataRow() throws Exception;

    InputStream getInputStream() throws Exception;

}
