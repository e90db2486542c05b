/*
 * Writes to a caller's stream either as raw bytes or as CSV rows, and both end up in one
 * BufferedOutputStream. Raw writes go straight to that stream. Header and data rows first pass
 * through CSVWriterAdvanced and an OutputStreamWriter. Rows held in those upper layers reach the
 * target only as they are flushed or closed through the CSV writer.
 */
package com.zoho.internal.commons.io;

import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.CSVWriterAdvanced;
import com.zoho.commons.io.FileWriter;
import com.zoho.commons.io.ex.DataValidationException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * file writer that includes modified CSV features - data sanitization, data validations, data type identification
 */

public class FileWriterAdvanced implements FileWriter {

    private final BufferedOutputStream bufferedOutputStream;
    private final CSVWriterAdvanced csvWriterAdvanced;

    public FileWriterAdvanced(OutputStream outputStream) {
        this.bufferedOutputStream = new BufferedOutputStream(outputStream);
        // Row text is encoded with the platform default charset. Raw byte writes bypass this
        // character writer and its buffer.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(this.bufferedOutputStream);
        this.csvWriterAdvanced = new CSVWriterAdvanced(outputStreamWriter);
    }

    @Override
    public void write(byte[] bytes) throws Exception {
        this.bufferedOutputStream.write(bytes);
    }

    @Override
    public void write(byte[] b, int off, int len) throws Exception {
        this.bufferedOutputStream.write(b, off, len);
    }

    @Override
    public void writeHeaderRow(String[] headers) throws Exception {
        this.csvWriterAdvanced.writeHeaderRow(headers);
    }

    @Override
    public void setColumnDataTypes(ColumnDataType[] columnDataTypes) throws DataValidationException {
        this.csvWriterAdvanced.setColumnDataTypes(columnDataTypes);
    }

    @Override
    public void writeDataRow(Object[] objects) throws Exception {
        this.csvWriterAdvanced.writeDataRow(objects);
    }

    /**
     * Not part of the FileWriter interface. SingleZipWriter calls it before closing a zip entry
     * and before reading the chunk size, to push buffered row text toward the zip stream.
     */
    public void flush() throws IOException {
        this.csvWriterAdvanced.flush();
    }

    @Override
    public void close() throws Exception {
        this.csvWriterAdvanced.close();
    }

}
