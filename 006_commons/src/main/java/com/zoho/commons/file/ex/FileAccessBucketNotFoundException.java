package com.zoho.commons.file.ex;

/**
 * will be thrown if bucket is not found while creating object.
 */
public class FileAccessBucketNotFoundException extends FileAccessException {
    /**
     * Subclass of FileAccessException, so handlers of that type also catch a missing bucket.
     */
    public FileAccessBucketNotFoundException() {
    }

    public FileAccessBucketNotFoundException(String message) {
        super(message);
    }

    public FileAccessBucketNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileAccessBucketNotFoundException(Throwable cause) {
        super(cause);
    }
}
