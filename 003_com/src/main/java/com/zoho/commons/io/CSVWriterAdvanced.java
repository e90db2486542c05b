/*
 * Turns typed rows into CSV text in the form CSVReaderAdvanced parses back. Calls must go in
 * order: writeHeaderRow fixes the column count, setColumnDataTypes must supply one type per
 * column, and writeDataRow then converts each cell by its type before writing it.
 */
package com.zoho.commons.io;

import com.opencsv.CSVWriter;
import com.opencsv.CSVWriterBuilder;
import com.zoho.commons.db.rdbms.enums.BasicDataType;
import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.db.rdbms.enums.UserDefinedDataType;
import com.zoho.commons.io.ex.DataValidationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Base64;

public class CSVWriterAdvanced implements AutoCloseable {

    private CSVWriter csvWriter;
    private Integer noOfColumns;
    private ColumnDataType[] types;

    public CSVWriterAdvanced(Writer writer) {
        this.csvWriter = (CSVWriter) new CSVWriterBuilder(writer).withSeparator(',').withQuoteChar('"').withEscapeChar('\\').build();
    }

    public void writeHeaderRow(String[] header) {
        // setColumnDataTypes and writeDataRow compare against this count, so the header must be
        // written first.
        this.noOfColumns = header.length;
        csvWriter.writeNext(header);
    }

    public void setColumnDataTypes(ColumnDataType[] types) throws DataValidationException {
        if (this.noOfColumns != types.length) {
            throw new DataValidationException("No of Columns is not equal to No of ColumnDataTypes in CSVWriterAdvanced");
        }
        this.types = types;
    }

    public void writeDataRow(Object[] row) throws DataValidationException {
        // Without types no cell can be converted.
        if (this.types == null) {
            throw new DataValidationException("ColumnDataTypes should not be null in CSVWriterAdvanced");
        }
        if (this.noOfColumns != row.length) {
            throw new DataValidationException("No of Columns is not equal to No of Values in CSVWriterAdvanced");
        }

        String[] values = new String[this.noOfColumns];

        for (int i = 0; i < this.noOfColumns; i++) {
            Object cell = row[i];
            final ColumnDataType type = this.types[i];

            // String-like types write the NULL_VALUE_FOR_STRING marker so a null stays distinct
            // from an empty string; other types write "", which the reader maps back to null.
            if (cell == null) {
                if (type.equals(BasicDataType.CHAR) || type.equals(BasicDataType.BLOB) || type.equals(UserDefinedDataType.SEARCHABLE_CTEXT) || type.equals(UserDefinedDataType.SEARCHABLE_CTEXT_OEK) || type.equals(UserDefinedDataType.ANNOTATION) || type.equals(UserDefinedDataType.CTEXT_OEK) || type.equals(UserDefinedDataType.TRANSFORMATIONSCRIPT)) {
                    cell = StreamConstants.NULL_VALUE_FOR_STRING;
                } else {
                    cell = "";
                }
            } else if (type.equals(BasicDataType.DATE)) {
                // DATE and TIME use the IOUtils string helpers that the reader reverses with
                // getSqlDate and getSqlTime.
                cell = IOUtils.getStringDate((java.sql.Date) cell);
            } else if (type.equals(BasicDataType.DATETIME)) {
                // DATETIME and TIMESTAMP are written as epoch milliseconds, so a Timestamp of 1000
                // ms becomes "1000" and the reader rebuilds it with Long.parseLong.
                cell = ((java.sql.Timestamp) (cell)).getTime();
            } else if (type.equals(BasicDataType.TIME)) {
                cell = IOUtils.getStringTime((java.sql.Time) cell);
            } else if (type.equals(BasicDataType.TIMESTAMP)) {
                cell = ((java.sql.Timestamp) cell).getTime();
            } else if (type.equals(BasicDataType.BLOB)) {
                // BLOB values are a ByteArrayInputStream, or the byte[] CSVReaderAdvanced reads back.
                // The bytes are Base64 encoded so binary data survives the text format.
                byte[] bytes = cell instanceof byte[] ? (byte[]) cell : ((ByteArrayInputStream) cell).readAllBytes();
                cell = Base64.getEncoder().encodeToString(bytes);
            }

            // Setting to values array
            values[i] = cell.toString();
        }

        // All cells are converted before anything is written, so a failed cast in one cell writes
        // no part of that row.
        csvWriter.writeNext(values);
    }

    public void flush() throws IOException {
        if (this.csvWriter != null) {
            this.csvWriter.flush();
        }
    }

    @Override
    public void close() throws Exception {
        if (this.csvWriter != null) {
            this.csvWriter.close();
        }
        // Nulling the writer makes a second close or a later flush a no-op.
        this.csvWriter = null;
    }
}
