/*
 * LQException subtype that can also carry an int error code.
 */
package com.zoho.commons.logquery.exception;

public class LQUploadException extends LQException {
    /**
     * Stays 0 unless the (String, int) constructor set it.
     */
    int errorCode;

    public LQUploadException(String s) {
        super (s);
    }

    public LQUploadException(String s, int errorCode) {
        super (s);
        this.errorCode = errorCode;
    }

    public LQUploadException(String s, Throwable throwable) {
        super (s, throwable);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
