/*
 * Exception holding a message and an optional integer code, read back through getErrorCode.
 */
package com.zoho.commons.logquery.exception;

public class LQQueryException extends LQException {
    /**
     * Stays 0 unless the constructor taking an errorCode is used.
     */
    int errorCode;

    public LQQueryException(String s) {
        super (s);
    }

    /**
     * Sets the code that getErrorCode returns.
     */
    public LQQueryException(String s, int errorCode) {
        super (s);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
