/*
 * Writes one zip archive whose entries hold raw bytes or CSV rows, and counts the bytes written
 * through SizedZipOutputStream. An entry is opened with putNextEntry, filled through
 * FileWriterAdvanced, whose buffered layers sit on top of the sized stream, and ended with
 * closeEntry. MultiZipWriter calls getFlushedSize after each row and each closed entry to decide
 * when a chunk has reached its maximum size.
 */
package com.zoho.internal.commons.io;

import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.SizedZipOutputStream;
import com.zoho.commons.io.ZipWriter;
import com.zoho.commons.io.ex.DataValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

/**
 * Wrapper over the default ZipOutputStream implementation to track size of a single zip stream
 * Bundled with modified CSV writer that supports data sanitization, data validation, data type identification
 */

public class SingleZipWriter implements ZipWriter {

    private final SizedZipOutputStream sizedZipOutputStream;
    private final FileWriterAdvanced fileWriterAdvanced;

    public SingleZipWriter(OutputStream outputStream) {
        this.sizedZipOutputStream = new SizedZipOutputStream(outputStream);
        this.fileWriterAdvanced = new FileWriterAdvanced(this.sizedZipOutputStream);
    }

    @Override
    public void putNextEntry(ZipEntry zipEntry) throws Exception {
        this.sizedZipOutputStream.putNextEntry(zipEntry);
    }

    @Override
    public void closeEntry() throws Exception {
        // Flushing first moves row text still held in the writer buffers into the entry being
        // closed, so those bytes belong to this entry rather than staying buffered past its end.
        this.fileWriterAdvanced.flush();
        this.sizedZipOutputStream.closeEntry();
    }

    @Override
    public void write(byte[] bytes) throws Exception {
        this.fileWriterAdvanced.write(bytes);
    }

    @Override
    public void write(byte[] b, int off, int len) throws Exception {
        this.fileWriterAdvanced.write(b, off, len);
    }

    @Override
    public void writeHeaderRow(String[] headers) throws Exception {
        this.fileWriterAdvanced.writeHeaderRow(headers);
    }

    @Override
    public void setColumnDataTypes(ColumnDataType[] columnDataTypes) throws DataValidationException {
        this.fileWriterAdvanced.setColumnDataTypes(columnDataTypes);
    }

    @Override
    public void writeDataRow(Object[] objects) throws Exception{
        this.fileWriterAdvanced.writeDataRow(objects);
    }

    @Override
    public Long getCurrentSize() {
        // Counts only bytes that have reached the sized stream, so rows still buffered above it
        // are not included. getFlushedSize gives the figure after a flush.
        return this.sizedZipOutputStream.getCurrentSize();
    }

    /**
     * Size once the rows still held in the writer buffers have reached the zip stream.
     */
    Long getFlushedSize() throws IOException {
        this.fileWriterAdvanced.flush();
        return this.sizedZipOutputStream.getCurrentSize();
    }

    @Override
    public void resetCurrentSize() {
        this.sizedZipOutputStream.resetCurrentSize();
    }

    @Override
    public void close() throws Exception {
        // Closing starts at the outermost writer layer, which sits above the buffers and the zip
        // stream, rather than at the zip stream itself.
        this.fileWriterAdvanced.close();
    }

    @Override
    public void finish() throws Exception {
        this.sizedZipOutputStream.finish();
    }

    @Override
    public OutputStream getOutputStream() {
        // Returns the sized zip stream below the writer buffers. Bytes written to it go ahead of
        // any row text still buffered.
        return this.sizedZipOutputStream;
    }

}
