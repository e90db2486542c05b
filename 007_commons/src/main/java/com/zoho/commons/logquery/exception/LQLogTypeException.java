/*
 * Exception holding a message and an optional integer code, which callers read through
 * getErrorCode.
 */
package com.zoho.commons.logquery.exception;

public class LQLogTypeException extends LQException {
    /**
     * Stays 0 unless the constructor taking an errorCode is used.
     */
    int errorCode;

    public LQLogTypeException(String s) {
        super (s);
    }

    /**
     * Sets the code that getErrorCode returns.
     */
    public LQLogTypeException(String s, int errorCode) {
        super (s);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
