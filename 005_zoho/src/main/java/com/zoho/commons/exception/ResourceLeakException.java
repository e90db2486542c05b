/*
 * Unchecked ZCLException subtype carrying only a message, raised for resource leaks.
 */
package com.zoho.commons.exception;

public class ResourceLeakException extends ZCLException {

    public ResourceLeakException(String s) {
        super(s);
    }
}
