/*
 * Reads a stream either as raw bytes or as CSV rows, over one BufferedInputStream that the CSV
 * reader also consumes through a character reader. The header, column-type and row calls forward
 * to CSVReaderAdvanced. The byte reads and getInputStream use that same buffered stream, so every
 * path shares one read position.
 */
package com.zoho.internal.commons.io;

import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.CSVReaderAdvanced;
import com.zoho.commons.io.FileReader;
import com.zoho.commons.io.ex.DataValidationException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;

/**
 * File Reader advanced file reader that includes CSV features like sanitization, data validation, type conversion
 */

public class FileReaderAdvanced implements FileReader {

    private final BufferedInputStream bufferedInputStream;
    private final CSVReaderAdvanced csvReaderAdvanced;

    public FileReaderAdvanced(InputStream inputStream) {
        this.bufferedInputStream = new BufferedInputStream(inputStream);
        // No charset is given, so bytes are decoded with the platform default charset. The
        // character reader may read ahead of the row it is parsing, which moves the shared stream
        // position past what the row calls have returned.
        InputStreamReader inputStreamReader = new InputStreamReader(bufferedInputStream);
        this.csvReaderAdvanced = new CSVReaderAdvanced(inputStreamReader);
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.bufferedInputStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return this.bufferedInputStream.read(b, off, len);
    }

    @Override
    public String[] readHeaderRow() throws IOException {
        return this.csvReaderAdvanced.readHeaderRow();
    }

    @Override
    public void setColumnDataTypes(ColumnDataType[] columnDataTypes) throws DataValidationException {
        this.csvReaderAdvanced.setColumnDataTypes(columnDataTypes);
    }

    @Override
    public Object[] readDataRow() throws IOException, ParseException, DataValidationException {
        return this.csvReaderAdvanced.readDataRow();
    }

    @Override
    public void close() throws Exception {
        // Only the CSV reader is closed here. The buffered stream and the caller's stream are
        // reached, if at all, through that reader's close.
        this.csvReaderAdvanced.close();
    }

    @Override
    public InputStream getInputStream() throws Exception {
        return this.bufferedInputStream;
    }

}
