/*
 * Stand-in for the object-store SDK's checked error, with its error code.
 */
package com.zoho.zos.sdk.application.exception;

public class ZOSException extends Exception {

    public enum ErrorCode {
        BUCKET_NOT_FOUND,
        BUCKET_ALREADY_EXISTS,
        KEY_NOT_FOUND,
        KEY_ALREADY_EXISTS,
        CONTAINER_NOT_FOUND,
        ELEMENT_NOT_FOUND,
        ELEMENT_ALREADY_EXISTS,
        INVALID_REQUEST,
        INTERNAL_ERROR
    }

    private final ErrorCode errorCode;

    public ZOSException(ErrorCode errorCode, String message) {
        super(errorCode + " :: " + message);
        this.errorCode = errorCode;
    }

    public ZOSException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode + " :: " + message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
