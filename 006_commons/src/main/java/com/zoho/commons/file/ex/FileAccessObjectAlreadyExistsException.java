package com.zoho.commons.file.ex;

/**
 * Thrown if create object operation, tries to create object with existing objectId
 */
public class FileAccessObjectAlreadyExistsException extends FileAccessException {

    /**
     * Subclass of FileAccessException, so handlers of that type also catch a duplicate objectId.
     */
    public FileAccessObjectAlreadyExistsException() {
    }

    public FileAccessObjectAlreadyExistsException(String message) {
        super(message);
    }

    public FileAccessObjectAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileAccessObjectAlreadyExistsException(Throwable cause) {
        super(cause);
    }

}
