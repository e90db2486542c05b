package com.zoho.internal.commons.io;

import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.StorageLocation;
import com.zoho.commons.io.StreamConstants;
import com.zoho.commons.io.ZipWriter;
import com.zoho.commons.io.ex.DataValidationException;
import com.zoho.commons.io.ex.MultiZipBatchLimitException;
import com.zoho.commons.util.CommonUtil;

import java.io.OutputStream;
import java.util.Objects;
import java.util.zip.ZipEntry;

/**
 * This class handles writing zip entries to multiple sequentially numbered zip files,
 * based on the the max limit of a single zip file and the max number of zip files allowed per zip prefix
 */

public class MultiZipWriter implements ZipWriter{

    protected String zipPrefix; // common path for the destination zips
    private StorageLocation storageLocation;
    /**
     * These fields are boxed, so a null chunkLimit, maxChunkSize or startIndex fails with a
     * NullPointerException when unboxed in validateParams.
     */
    protected Integer chunkLimit; // max number of zips allowed per zip prefix
    protected Long maxChunkSize; // max chunk size per chunk
    protected Integer currentIndex; // index of current zip file being written to
    protected SingleZipWriter innerZipWriter; // writer that writes to a single zip chunk
    /**
     * Tells closeZip whether an entry must be closed before the chunk itself.
     */
    protected boolean isZipEntryOpen = false;
    /**
     * Sum of the sizes of chunks already closed. The open chunk is added only when closeZip runs.
     */
    private Long currentSize = 0L;
    protected String currentZipEntryName;
    protected String currentZipName;
    private String[] currentHeader;
    private ColumnDataType[] currentColumnDataTypes;

    public MultiZipWriter(String zipPrefix, StorageLocation storageLocation, Integer chunkLimit, Long maxChunkSize) {
        // With startIndex 0 the first chunk written is prefix_1.zip.
        this(zipPrefix, storageLocation, chunkLimit, maxChunkSize,0);
    }

    public MultiZipWriter(String zipPrefix, StorageLocation storageLocation, Integer chunkLimit, Long maxChunkSize, Integer startIndex) {
        /*
        ** zipPrefix - path without .zip extension
        ** chunkLimit - maximum number of zip chunk files allowed
        ** maxChunkSize - max size of a single zip chunk in bytes
        ** startIndex - starting index of a new zip file
         */
        this.zipPrefix = zipPrefix;
        this.storageLocation = storageLocation;
        this.chunkLimit = chunkLimit;
        this.maxChunkSize = maxChunkSize;
        this.currentIndex = startIndex;
        validateParams();
    }

    @Override
    public void putNextEntry(ZipEntry zipEntry) throws Exception {
        // Opens a chunk lazily. If the previous one was closed on reaching maxChunkSize, this
        // entry starts in the next chunk.
        if (Objects.isNull(this.innerZipWriter)) {
            // first time to write to multi zip writer
            createZip();
        }
        this.innerZipWriter.putNextEntry(zipEntry);
        this.isZipEntryOpen = true;
        this.currentZipEntryName = zipEntry.getName();
    }

    @Override
    public void closeEntry() throws Exception {
        if (Objects.nonNull(this.innerZipWriter)) {
            this.innerZipWriter.closeEntry();
            this.isZipEntryOpen = false;
            // Size is checked once the entry is closed. A full chunk is closed here, and the next
            // write opens prefix_(N+1).
            checkLimit();
        }
        // Once these details are cleared, rows can no longer carry this entry into a new chunk; a
        // fresh putNextEntry is needed first.
        resetZipEntryDetails();
    }

    @Override
    public void write(byte[] bytes) throws Exception {
        // Raw byte writes neither check the size nor roll over, and they need an open chunk.
        this.innerZipWriter.write(bytes);
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws Exception {
        this.innerZipWriter.write(bytes, off, len);
    }

    @Override
    public void writeHeaderRow(String[] headers) throws Exception {
        this.innerZipWriter.writeHeaderRow(headers);
        // Header and column types are kept so that a rollover in writeDataRow can repeat them at
        // the top of the next chunk.
        this.currentHeader = headers;
    }

    @Override
    public void setColumnDataTypes(ColumnDataType[] columnDataTypes) throws DataValidationException {
        this.innerZipWriter.setColumnDataTypes(columnDataTypes);
        this.currentColumnDataTypes = columnDataTypes;
    }

    @Override
    public void writeDataRow(Object[] objects) throws Exception {
        // Null here means checkLimit closed the chunk mid-entry. The new chunk reopens an entry
        // with the same name, header and column types before the row is written.
        if (Objects.isNull(this.innerZipWriter)) {
            // first time to write to multi zip writer
            createZip();
            initializeZipEntryDetails();
        }
        this.innerZipWriter.writeDataRow(objects);
        // Size is checked after each row, so the row that crosses the limit stays in the current
        // chunk. With maxChunkSize 100 and a size of 95, a 10-byte row leaves 105 before the
        // close.
        checkLimit();
    }

    /**
     * Creates a new zip file in the storage location and intializes innerZipWriter
     * @throws MultiZipBatchLimitException if chunk limit is reached
     * @throws Exception
     */

    protected void createZip() throws Exception {
        // The limit is checked before the index moves, so a refused chunk leaves currentIndex and
        // chunkLimit unchanged. chunkLimit 2 allows prefix_1 and prefix_2, and the third attempt
        // throws.
        checkChunkLimitReached();
        this.currentIndex++;
        this.currentZipName = computeCurrentZipName();
        this.innerZipWriter = new SingleZipWriter(this.storageLocation.getOutputStream(this.currentZipName));
        this.chunkLimit--;
    }

    /**
     * closes the existing zip file and sets current size of inner zip
     * @throws Exception
     */
    protected void closeZip() throws Exception {
        // An open entry is closed first so the chunk's last entry is completed before the stream
        // closes.
        if (this.isZipEntryOpen) {
            this.innerZipWriter.closeEntry();
        }
        // Size is read after close, so the zip directory that close writes is counted.
        this.innerZipWriter.close();
        this.currentSize += this.innerZipWriter.getCurrentSize();
        this.innerZipWriter = null;
    }

    /**
     * Initializes new zip chunk writer with previous zip entry details
     */

    protected void initializeZipEntryDetails() throws  Exception {
            // Order matters: entry first, then the header row, then column types, matching how the
            // first chunk was written.
            this.innerZipWriter.putNextEntry(new ZipEntry(this.currentZipEntryName));
            this.isZipEntryOpen = true;
            this.innerZipWriter.writeHeaderRow(this.currentHeader);
            this.innerZipWriter.setColumnDataTypes(this.currentColumnDataTypes);
    }

    /**
     * resets zip entry details when auto chunking happens
     */

    protected void resetZipEntryDetails() {
        this.currentZipEntryName = null;
        this.currentHeader = null;
        this.currentColumnDataTypes = null;
    }

    protected String computeCurrentZipName() {
        return CommonUtil.concatenate(this.zipPrefix, "_", this.currentIndex.toString(), ".zip");
    }

    /**
     * Checks if current chunk has reached the max allowed size and closes it if so
     * @throws Exception
     */

    protected void checkLimit() throws Exception{
        if (this.innerZipWriter.getFlushedSize() >= this.maxChunkSize) {
            closeZip();
        }
    }

    private void checkChunkLimitReached() throws Exception {
        if (this.chunkLimit <= 0) {
            throw new MultiZipBatchLimitException("Maximum chunk limit reached");
        }
    }

    private void validateParams() {
        // maxChunkSize may not exceed StreamConstants.MULTI_ZIP_MAX_CHUNK_SIZE, and a negative
        // index or chunkLimit is rejected. A chunkLimit of 0 is accepted, but the first createZip
        // throws.
        if (this.currentIndex < 0 || this.maxChunkSize > StreamConstants.MULTI_ZIP_MAX_CHUNK_SIZE || this.chunkLimit < 0) {
            throw new IllegalArgumentException("Invalid params set for MultiZipWriter");
        }
    }

    @Override
    public OutputStream getOutputStream() {
        return this.innerZipWriter.getOutputStream();
    }

    /**
     * Total size of the zip chunks closed so far
     * @return currentSize
     */

    @Override
    public Long getCurrentSize() {
        return currentSize;
    }

    /**
     * to be only implemented in the real zip implementation
     */

    @Override
    public void resetCurrentSize() {
        // Always throws; the total grows only as chunks are closed.
        throw new RuntimeException("Reset current size is not applicable for virtual MultiZipWriter");
    }

    @Override
    public void close() throws Exception {
        // the current chunk may already have been closed on reaching the max chunk size
        if (Objects.nonNull(this.innerZipWriter)) {
            closeZip();
        }
    }

    @Override
    public void finish() throws Exception {
        // pass-through for finish to the current zip chunk, if one is still open
        if (Objects.nonNull(this.innerZipWriter)) {
            this.innerZipWriter.finish();
        }
    }

}
