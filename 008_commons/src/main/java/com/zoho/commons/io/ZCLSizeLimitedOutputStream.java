/*
 * Wraps an output stream and throws SizeLimitExceededException once the running total of bytes
 * asked to be written passes limitInBytes. A write that would pass the limit forwards nothing to
 * the wrapped stream.
 */
package com.zoho.commons.io;

import com.google.common.base.Preconditions;
import com.zoho.commons.exception.SizeLimitExceededException;

import java.io.IOException;
import java.io.OutputStream;

public class ZCLSizeLimitedOutputStream extends ZCLOutputStream {

    private final int limitInBytes;
    /**
     * Grows before the limit check, even for rejected writes, so after one rejection every later
     * write also throws.
     */
    private int writeCount = 0;

    ZCLSizeLimitedOutputStream(OutputStream out, int limitInBytes) {
        super(out);
        Preconditions.checkArgument(limitInBytes > 1, "%s is not a finite number", limitInBytes);
        this.limitInBytes = limitInBytes;
    }

    @Override
    public void write(int b) throws IOException {
        if (++writeCount <= limitInBytes) {
            super.write(b);
            return;
        }
        throw new SizeLimitExceededException("WriteLimit " + limitInBytes + " Exceeded");
    }

    @Override
    public void write(byte[] b) throws IOException {
        if ((writeCount += b.length) <= limitInBytes) {
            super.write(b);
            return;
        }
        throw new SizeLimitExceededException("WriteLimit " + limitInBytes + " Exceeded");
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Example: with limit 10, 8 bytes already written and len 3, the count becomes 11, so this
        // throws and none of the 3 bytes reach the stream.
        if ((writeCount += len) <= limitInBytes) {
            super.write(b, off, len);
            return;
        }
        throw new SizeLimitExceededException("WriteLimit " + limitInBytes + " Exceeded");
    }
}
