/*
 * LQException subtype built from either a message or a cause, not both.
 */
package com.zoho.commons.logquery.exception;

public class LQProjectException extends LQException {
    public LQProjectException(String s) {
        super(s);
    }

    public LQProjectException(Throwable e) {
        super (e);
    }
}
