/*
 * Static stream helpers: copy moves every byte from the input to the output through an 8192-byte
 * buffer and returns the count, and wrapSizeLimitedStream caps how many bytes a stream may yield.
 */
package com.zoho.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
	
	private IOUtils() {}
	
	public static long copy(InputStream in, OutputStream out) throws IOException{
		return org.apache.commons.io.IOUtils.copyLarge(in, out, new byte[8192]);
	}
	
	public static <K extends InputStream> InputStream wrapSizeLimitedStream(K in, int limitInBytes) {
		return new ZCLSizeLimitedInputStream(in, limitInBytes);
	}
	
}
