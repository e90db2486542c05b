/*
 * Wraps one input stream so it can be read either as raw bytes or as CSV rows. The constructor
 * buffers the stream once and builds the CSV reader on top of that same buffer. Byte reads and row
 * reads therefore use up the same data. Header, column type and data row calls go straight to the
 * CSV reader.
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

public class FileReaderAdvanced implements FileReader {
    private final BufferedInputStream bufferedInputStream;
    private final CSVReaderAdvanced csvReaderAdvanced;

    public FileReaderAdvanced(InputStream inputStream) {
        bufferedInputStream = new BufferedInputStream(inputStream);

        // An InputStreamReader built without a charset decodes bytes with the platform default
        // charset.
        InputStreamReader inputStreamReader = new InputStreamReader(bufferedInputStream);
        csvReaderAdvanced = new CSVReaderAdvanced(inputStreamReader);
    }

    @Override
    public int read(byte[] b) throws IOException {
        return bufferedInputStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return bufferedInputStream.read(b, off, len);
    }

    @Override
    public String[] readHeaderRow() throws Exception {
        return csvReaderAdvanced.readHeaderRow();
    }

    @Override
    public void setColumnDataTypes(ColumnDataType[] columnDataTypes) throws DataValidationException {
        csvReaderAdvanced.setColumnDataTypes(columnDataTypes);
    }

    @Override
    public Object[] readDataRow() throws Exception {
        return csvReaderAdvanced.readDataRow();
    }

    @Override
    public void close() throws Exception {
        // Only the CSV reader is closed here; this method does not close the buffered stream
        // itself.
        csvReaderAdvanced.close();
    }

    @Override
    public InputStream getInputStream() throws Exception {
        return bufferedInputStream;
    }
}
