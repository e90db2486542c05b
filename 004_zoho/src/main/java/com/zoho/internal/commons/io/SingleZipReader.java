/*
 * Reads a zip stream entry by entry and exposes each entry as raw bytes or as CSV rows.
 * getNextEntry must be called before any read: it advances the ZipInputStream and builds a fresh
 * FileReaderAdvanced over it. Every byte, header, type and row call then goes to that reader until
 * the next entry is requested.
 */
package com.zoho.internal.commons.io;

import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.ZipReader;
import com.zoho.commons.io.ex.DataValidationException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Wrapper over the existing ZipInputStream implementation to include CSV related features like
 * - skip blank lines
 * - sanitize data
 * - type inference and conversion
 * - data validation
 */

public class SingleZipReader implements ZipReader {

    private ZipInputStream zipInputStream;
    private FileReaderAdvanced fileReaderAdvanced;

    public SingleZipReader(InputStream inputStream) {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        this.zipInputStream = new ZipInputStream(bufferedInputStream);
    }

    @Override
    public ZipEntry getNextEntry() throws IOException {
        ZipEntry zipEntry = this.zipInputStream.getNextEntry();
        // ZipInputStream signals end of data at the end of the current entry, so each new reader
        // sees only this entry. A new reader is made even when the returned entry is null because
        // the archive has no more entries.
        this.fileReaderAdvanced = new FileReaderAdvanced(this.zipInputStream);
        return zipEntry;
    }

    @Override
    public InputStream getInputStream() {
        return this.zipInputStream;
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return this.fileReaderAdvanced.read(bytes);
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        return this.fileReaderAdvanced.read(bytes, off, len);
    }

    @Override
    public String[] readHeaderRow() throws IOException {
        return this.fileReaderAdvanced.readHeaderRow();
    }

    @Override
    public void setColumnDataTypes(ColumnDataType[] columnDataTypes) throws DataValidationException {
        this.fileReaderAdvanced.setColumnDataTypes(columnDataTypes);
    }

    @Override
    public Object[] readDataRow() throws IOException, ParseException, DataValidationException {
        return this.fileReaderAdvanced.readDataRow();
    }

    @Override
    public void close() throws Exception{
        if (Objects.nonNull(this.fileReaderAdvanced)) {
            this.fileReaderAdvanced.close();
        } else {
            // This branch runs only when getNextEntry was never called. Otherwise closing goes
            // through the latest FileReaderAdvanced, which wraps this same zip stream.
            this.zipInputStream.close();
        }
    }
}
