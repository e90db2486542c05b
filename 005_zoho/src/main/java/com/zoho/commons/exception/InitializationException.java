/*
 * Passes the message and cause straight to ZCLException and adds nothing of its own.
 */
package com.zoho.commons.exception;

/**
 * Thrown when a component fails to initialize at startup. Unchecked, so it can pass through lambdas.
 */
public class InitializationException extends ZCLException {

    public InitializationException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
