/*
 * Subtype of LQException with the same three constructors: message, cause, or message with cause.
 */
package com.zoho.commons.logquery.exception;

public class LQFieldException extends LQException {
    public LQFieldException(String s) {
        super(s);
    }

    public LQFieldException(Throwable throwable) {
        super (throwable);
    }

    public LQFieldException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
