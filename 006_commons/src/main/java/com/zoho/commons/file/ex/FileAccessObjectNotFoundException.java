package com.zoho.commons.file.ex;

/**
 * Thrown if stratus don't find stratus object for the given objectKey
 */
public class FileAccessObjectNotFoundException extends FileAccessException {
    /**
     * Subclass of FileAccessException, so handlers of that type also catch a missing object.
     */
    public FileAccessObjectNotFoundException() {
    }

    public FileAccessObjectNotFoundException(String message) {
        super(message);
    }

    public FileAccessObjectNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileAccessObjectNotFoundException(Throwable cause) {
        super(cause);
    }
}
