/*
 * An IOException subtype holding only a message, so existing I/O catch blocks also catch it.
 */
package com.zoho.commons.io.ex;

import java.io.IOException;

public class MultiZipBatchLimitException extends IOException {
    public MultiZipBatchLimitException(String message) {
        super(message);
    }
}
