/*
 * Unchecked ZCLException subtype carrying only a message, raised when a size limit is exceeded.
 */
package com.zoho.commons.exception;

public class SizeLimitExceededException extends ZCLException {
    public SizeLimitExceededException(String s) {
        super(s);
    }
}
