/*
 * Has only a no-argument constructor, so the message is always the same fixed text.
 */
package com.zoho.commons.exception;

/**
 * Thrown when a null argument is passed where none is allowed.
 */
public class NullArgumentException extends IllegalArgumentException {

    public NullArgumentException() {
        super("Null argument is not allowed");
    }

}
