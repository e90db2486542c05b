/*
 * Checked base exception for this package; constructors pass a message, a cause, or both to
 * Exception.
 */
package com.zoho.commons.logquery.exception;

public class LQException extends Exception{
    public LQException(String s) {
        super(s);
    }

    public LQException(Throwable throwable) {
        super (throwable);
    }

    public LQException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
