/*
 * Checked counterpart to ZCLException: it extends Exception, so callers must declare or catch it.
 */
package com.zoho.commons.exception;

public class ZCLSQLException extends Exception {
    public ZCLSQLException(String s) {
        super(s);
    }

    public ZCLSQLException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public ZCLSQLException(Throwable throwable) {
        super(throwable);
    }
}
