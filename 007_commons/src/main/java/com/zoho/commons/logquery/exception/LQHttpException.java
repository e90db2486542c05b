/*
 * LQException subtype with message, cause, and message-plus-cause constructors, so callers can
 * catch it on its own.
 */
package com.zoho.commons.logquery.exception;

public class LQHttpException extends LQException {
    public LQHttpException(String s) {
        super (s);
    }

    public LQHttpException(Throwable throwable) {
        super (throwable);
    }

    public LQHttpException(String s, Throwable throwable) {
        super (s, throwable);
    }
}
