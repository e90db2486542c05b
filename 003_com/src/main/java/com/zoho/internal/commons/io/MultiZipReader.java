/*
 * Reads a numbered series of zip files, named prefix_N.zip in a storage location, as one
 * continuous run of entries. getNextEntry reads the current archive through a SingleZipReader.
 * When that archive has no more entries, it closes it and opens the next index. It returns null
 * once the next-numbered file does not exist. currentIndex and chunkLimit are mutable state: each
 * opened archive raises the index by one and uses up one unit of the limit. Row and byte reads go
 * to whichever archive is open at the time.
 */
package com.zoho.internal.commons.io;

import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.StorageLocation;
import com.zoho.commons.io.ZipReader;
import com.zoho.commons.io.ex.DataValidationException;
import com.zoho.commons.io.ex.MultiZipBatchLimitException;
import com.zoho.commons.util.CCommon;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.zip.ZipEntry;

public class MultiZipReader implements ZipReader {
    protected String zipPrefix;
    protected StorageLocation storageLocation;
    /**
     * Index of the last archive tried; openZip increments it before building the name, so a start
     * value of 0 makes the first file prefix_1.zip.
     */
    protected int currentIndex;
    /**
     * Number of archives that may still be opened; openZip lowers it by one for each archive it
     * opens.
     */
    protected int chunkLimit;
    protected SingleZipReader innerZipReader;
    protected String currentZipName;

    public MultiZipReader(String zipPrefix, StorageLocation storageLocation, int chunkLimit) {
        this(zipPrefix, storageLocation, 0, chunkLimit);
    }

    public MultiZipReader(String zipPrefix, StorageLocation storageLocation, int currentIndex, int chunkLimit) {
        this.zipPrefix = zipPrefix;
        this.storageLocation = storageLocation;
        this.currentIndex = currentIndex;
        this.chunkLimit = chunkLimit;
        validateParams();
    }

    @Override
    public ZipEntry getNextEntry() throws Exception {
        if (Objects.nonNull(innerZipReader)) {
            ZipEntry zipEntry = innerZipReader.getNextEntry();
            if (Objects.nonNull(zipEntry))
                return zipEntry;
            closeZip();
        }
        // After a new archive opens, the recursive call fetches its first entry; an archive with
        // no entries is closed and the next index is tried in turn.
        if (openZip())
            return getNextEntry();
        return null;
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        // Requires getNextEntry to have opened an archive first; until then innerZipReader is
        // null.
        return innerZipReader.read(bytes);
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        return innerZipReader.read(bytes, off, len);
    }

    @Override
    public String[] readHeaderRow() throws Exception {
        return innerZipReader.readHeaderRow();
    }

    @Override
    public void setColumnDataTypes(ColumnDataType[] columnDataTypes) throws DataValidationException {
        innerZipReader.setColumnDataTypes(columnDataTypes);
    }

    @Override
    public Object[] readDataRow() throws Exception {
        return innerZipReader.readDataRow();
    }

    protected boolean openZip() throws Exception {
        // Example: with prefix "data" and currentIndex 0, the first call looks for "data_1.zip".
        // The first missing number ends the series, even if higher-numbered files exist.
        currentIndex++;
        currentZipName = computeCurrentZipName();
        if (storageLocation.doesFileExists(currentZipName)) {
            // The limit is checked only once a file is found. Example: with chunkLimit 2 and files
            // _1 and _2, both open and a missing _3 ends with null, but an existing _3 throws.
            checkLimit();
            innerZipReader = new SingleZipReader(storageLocation.getInputStream(currentZipName));
            chunkLimit--;
            return true;
        }
        return false;
    }

    protected void closeZip() throws Exception {
        innerZipReader.close();
        // Clearing the field tells getNextEntry and close that no archive is open.
        innerZipReader = null;
    }

    protected String computeCurrentZipName() {
        return CCommon.concatenate(zipPrefix, "_", String.valueOf(currentIndex), ".zip");
    }

    protected void checkLimit() throws Exception {
        if (chunkLimit == 0)
            throw new MultiZipBatchLimitException("Maximum chunk process limit reached");
    }

    private void validateParams() {
        if (currentIndex < 0 || chunkLimit < 0)
            throw new IllegalArgumentException("Invalid params set for MultiZipReader");
    }

    @Override
    public InputStream getInputStream() {
        return innerZipReader.getInputStream();
    }

    @Override
    public void close() throws Exception {
        if (Objects.nonNull(innerZipReader))
            closeZip();
    }
}
