/*
 * Unchecked base exception that other code uses to wrap checked library failures, with message,
 * cause, or both.
 */
package com.zoho.commons.exception;

public class ZCLException extends RuntimeException {

    public ZCLException(String s) {
        super(s);
    }

    public ZCLException(Throwable throwable) {
        super(throwable);
    }

    public ZCLException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
