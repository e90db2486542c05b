/*
 * Keeps a running total of bytes read in a plain field.
 */
package com.zoho.internal.commons.io;

import com.zoho.commons.io.CountingInputStream;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStreamImpl extends CountingInputStream {

	private long count = 0;

	public CountingInputStreamImpl(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			count++;
		}
		return b;
	}

	@Override
	public int read(byte[] b) throws IOException {
		// Routed through the three-argument read because the inherited one-argument read goes
		// straight to the wrapped stream and would skip the count.
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		// Skips both -1 at end of stream and 0 from a zero-length read.
		if (n > 0) {
			count += n;
		}
		return n;
	}

	@Override
	public long getCount() {
		return count;
	}
}
