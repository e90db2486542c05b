package com.zoho.commons.io;

import com.google.common.base.Preconditions;
import com.zoho.commons.exception.SizeLimitExceededException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Counts bytes handed out and throws SizeLimitExceededException once the count passes
 * limitInBytes.
 */
public class ZCLSizeLimitedInputStream extends ZCLInputStream {
    private static final int EIGHT_KB = 8192;
    private final int limitInBytes;
    private int readCnt = 0;

    ZCLSizeLimitedInputStream(InputStream in, int limitInBytes) {
        super(in);
        Preconditions.checkArgument(limitInBytes > 0, "%s is not a finite number", limitInBytes);
        this.limitInBytes = limitInBytes;
    }

    @Override
    public int read() throws IOException {
        // Only a byte actually read is counted: end of stream returns -1, and byte limit+1 throws.
        int b = super.read();
        if (b == -1 || ++readCnt <= limitInBytes) {
            return b;
        }
        throw new SizeLimitExceededException("ReadLimit " + limitInBytes + " Exceeded");
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A request over 8 KB that could pass the limit reads at most one byte past it, so a short
        // stream still reads and a long one is caught without taking the whole request.
        if ((b.length > EIGHT_KB) && (len > EIGHT_KB) && (readCnt + len > limitInBytes)) {
            len = Math.max(0, limitInBytes - readCnt + 1);
        }
        int n = super.read(b, off, len);
        if ((readCnt += n) <= limitInBytes) {
            return n;
        }
        throw new SizeLimitExceededException("ReadLimit " + limitInBytes + " Exceeded");
    }
}
