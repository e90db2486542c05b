/*
 * Keeps a running total of bytes written, adding to it only after the wrapped write returns.
 */
package com.zoho.internal.commons.io;

import com.zoho.commons.io.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStreamImpl extends CountingOutputStream {

	private long count = 0;

	public CountingOutputStreamImpl(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		super.write(b);
		// A write that throws leaves the count unchanged.
		count++;
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		super.write(b, off, len);
		count += len;
	}

	@Override
	public long getCount() {
		return count;
	}
}
