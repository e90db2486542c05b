package com.zoho.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds static helpers only. The private constructor prevents instances.
 */
public class IOUtils {
    private IOUtils() {

    }

    /**
     * Reads bytes from an input stream and writes them to an output stream. Closing of
     * streams have to be taken care by the caller.
     *
     * <p><b>All bytes will be read and written</b>, Please make sure your input stream
     * is bounded by size. If not, it will not terminate.
     *
     * @param in   - The input stream
     * @param out  - The output stream
     * @return long - The number of bytes copied to the output stream
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        // copyLarge returns a long, so copies over 2 GB report the right count. Each call
        // allocates its own 8192-byte buffer.
        return org.apache.commons.io.IOUtils.copyLarge(in, out, new byte[8192]);
    }

    /**
     * Wraps an input stream into a Size Limited Stream. Closing of underlying
     * stream has to be taken care by the caller.
     *
     * @param in           - The input stream to be transformed
     * @param limitInBytes - Limit in bytes
     * @return SizeLimitedInputStream
     */
    public static <K extends InputStream> InputStream wrapSizeLimitedStream(K in, int limitInBytes) {
        // The limit must be positive. The constructor throws IllegalArgumentException for zero or
        // negative values.
        return new ZCLSizeLimitedInputStream(in, limitInBytes);
    }

    /**
     * Wraps an output stream into a Size Limited Stream. Closing of underlying
     * stream has to be taken care by the caller.
     *
     * <p>When the specified size limit exceeds, a SizeLimitExceededException
     * will be thrown.
     *
     * @param out          - The output stream to be transformed
     * @param limitInBytes - Limit in bytes
     * @return SizeLimitedOutputStream
     */
    public static <K extends OutputStream> OutputStream wrapSizeLimitedStream(K out, int limitInBytes) {
        // Unlike the input wrapper, this one rejects limits below 2.
        return new ZCLSizeLimitedOutputStream(out, limitInBytes);
    }
}
