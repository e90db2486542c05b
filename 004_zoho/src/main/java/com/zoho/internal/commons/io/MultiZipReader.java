package com.zoho.internal.commons.io;

import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.StorageLocation;
import com.zoho.commons.io.ZipReader;
import com.zoho.commons.io.ex.DataValidationException;
import com.zoho.commons.io.ex.MultiZipBatchLimitException;
import com.zoho.commons.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Objects;
import java.util.zip.ZipEntry;

/**
 * This class handles reading from multiple zip files sequentially
 */

public class MultiZipReader implements ZipReader{

    /**
     * Chunks are named prefix_N.zip. N counts up from currentIndex + 1, and reading stops at the
     * first number with no file.
     */
    protected String zipPrefix; // common path for the source zips
    private StorageLocation storageLocation;
    protected int currentIndex; // index of current zip file being read
    /**
     * Number of chunks that may still be opened. If an existing chunk is found when this is 0,
     * MultiZipBatchLimitException is thrown.
     */
    protected int chunkLimit;
    protected SingleZipReader innerZipReader; // reader that reads contents inside a single zip chunk
    protected String currentZipName;

    /**
     * Starting at 0 means the first chunk opened is prefix_1.zip.
     */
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
    public ZipEntry getNextEntry() throws Exception{

        /* Opens a zip chunk file sequentially on first read or on closing the existing zip chunk
        *  Returns consequtive entries of the currently open zip chunk
        *  If no entry is available in the currently open zip chunk, open the next zip chunk and return it's first entry
        *  until no more zip chunks are available
        *  */

        if (Objects.nonNull(innerZipReader)) {
            // A chunk with no entries is closed and the next one is tried through the recursive
            // call below, one level per empty chunk.
            ZipEntry zipEntry = innerZipReader.getNextEntry();
            if (Objects.nonNull(zipEntry)) {
                return zipEntry;
            } else {
                // no more entries to read in the current zip
                closeZip();
            }
        }

        if (openZip()) {
            // get first entry of the newly opened zip
            return getNextEntry();
        } else {
            // no more zip chunks to read
            return null;
        }

    }

    @Override
    public int read(byte[] bytes) throws IOException {
        // These delegates need an open chunk, meaning a getNextEntry that returned non-null. After
        // getNextEntry returns null, innerZipReader is null.
        return innerZipReader.read(bytes);
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        return innerZipReader.read(bytes, off, len);
    }

    @Override
    public String[] readHeaderRow() throws IOException {
        return innerZipReader.readHeaderRow();
    }

    @Override
    public void setColumnDataTypes(ColumnDataType[] columnDataTypes) throws DataValidationException {
        innerZipReader.setColumnDataTypes(columnDataTypes);
    }

    @Override
    public Object[] readDataRow() throws IOException, ParseException, DataValidationException {
        return innerZipReader.readDataRow();
    }

    /**
     * Removes the current zip chunk reference and sets the next zip chunk as current chunk
     * @return boolean - returns true if a new zip chunk is available and opened,
     *         false if no more zip chunks are available
     * @throws MultiZipBatchLimitException if chunk limit is reached
     */

    protected boolean openZip() throws Exception {
        // The index moves before the existence check, so a miss still uses up a number. At index 2
        // with prefix_3.zip absent, the index becomes 3 and a later call probes prefix_4.zip.
        this.currentIndex++;
        this.currentZipName = computeCurrentZipName();
        if (this.storageLocation.doesFileExists(this.currentZipName)) {
            // The limit applies only when the next file exists. With chunkLimit 2 and only
            // prefix_1 and prefix_2 present, reading ends normally; if prefix_3 also exists,
            // opening it throws.
            checkLimit();
            this.innerZipReader = new SingleZipReader(this.storageLocation.getInputStream(this.currentZipName));
            this.chunkLimit--;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Closes the current zip chunk and dereferences innerZipReader
     * @throws Exception
     */

    protected void closeZip() throws Exception {
        this.innerZipReader.close();
        this.innerZipReader = null;
    }

    protected String computeCurrentZipName() {
        return CommonUtil.concatenate(this.zipPrefix, "_", String.valueOf(this.currentIndex), ".zip");
    }

    /**
     * Checks if chunk limit has been reached, throws MultiZipBatchLimitException if it is
     * @throws MultiZipBatchLimitException if limit is reached
     * @throws Exception
     */

    protected void checkLimit() throws Exception{
        if (this.chunkLimit == 0) {
            throw new MultiZipBatchLimitException("Maximum chunk process limit reached");
        }
    }

    private void validateParams() {
        // A chunkLimit of 0 passes here, but the first existing chunk then throws on open.
        if (this.currentIndex < 0 || this.chunkLimit < 0) {
            throw new IllegalArgumentException("Invalid params set for MultiZipReader");
        }
    }

    @Override
    public InputStream getInputStream() {
        return this.innerZipReader.getInputStream();
    }

    @Override
    public void close() throws Exception {
        // close any open innerZipReaders
        if (Objects.nonNull(this.innerZipReader)) {
            // closeZip clears innerZipReader, so a second close does nothing.
            closeZip();
        }
    }

}
