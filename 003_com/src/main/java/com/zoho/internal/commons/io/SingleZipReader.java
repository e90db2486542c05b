/*
 * Reads the entries of one zip archive and treats each entry's content as CSV rows or raw bytes.
 * Each getNextEntry call moves the zip stream on and builds a new FileReaderAdvanced over it. Row
 * and byte reads therefore apply only to the current entry, and getNextEntry must be called before
 * any of them.
 */
package com.zoho.internal.commons.io;

import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.ZipReader;
import com.zoho.commons.io.ex.DataValidationException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SingleZipReader implements ZipReader {
    private ZipInputStream zipInputStream;
    private FileReaderAdvanced fileReaderAdvanced;

    public SingleZipReader(InputStream inputStream) {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        zipInputStream = new ZipInputStream(bufferedInputStream);
    }

    @Override
    public ZipEntry getNextEntry() throws IOException {
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        // A new reader is created for every entry, even when zipEntry is null at the end of the
        // archive. As a result, no buffered state from the previous entry's reader is reused.
        fileReaderAdvanced = new FileReaderAdvanced(zipInputStream);
        return zipEntry;
    }

    @Override
    public InputStream getInputStream() {
        return zipInputStream;
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return fileReaderAdvanced.read(bytes);
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        return fileReaderAdvanced.read(bytes, off, len);
    }

    @Override
    public String[] readHeaderRow() throws Exception {
        return fileReaderAdvanced.readHeaderRow();
    }

    @Override
    public void setColumnDataTypes(ColumnDataType[] columnDataTypes) throws DataValidationException {
        fileReaderAdvanced.setColumnDataTypes(columnDataTypes);
    }

    @Override
    public Object[] readDataRow() throws Exception {
        return fileReaderAdvanced.readDataRow();
    }

    @Override
    public void close() throws Exception {
        // Once any entry has been reached, closing goes through that entry's reader, which wraps
        // the zip stream; if none was, the zip stream is closed directly.
        if (Objects.nonNull(fileReaderAdvanced))
            fileReaderAdvanced.close();
        else
            zipInputStream.close();
    }
}
