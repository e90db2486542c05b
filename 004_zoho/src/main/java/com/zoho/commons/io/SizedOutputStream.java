/*
 * Passes every write through to a wrapped stream and counts the bytes handed to it. Callers can
 * read or reset that count through SizedStream.
 */
package com.zoho.commons.io;

import java.io.IOException;
import java.io.OutputStream;

public class SizedOutputStream extends OutputStream implements SizedStream {

	private OutputStream outputStream;

	private Long currentSize;

	public SizedOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
		this.currentSize = 0L;
	}

	@Override
	public void write(int b) throws IOException {
		outputStream.write(b);
		// The count grows only after the wrapped write returns, so a write that throws is not
		// counted.
		currentSize++;
	}

	@Override
	public void write(byte[] b) throws IOException {
		outputStream.write(b);
		currentSize += b.length;
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		outputStream.write(b, off, len);
		// Counts len, not b.length, because only that slice is written.
		currentSize += len;
	}
	
	@Override
	public void flush() throws IOException {
		outputStream.flush();
	}

	@Override
	public Long getCurrentSize() {
		return this.currentSize;
	}

	@Override
	public void resetCurrentSize() {
		this.currentSize = 0L;
	}

	@Override
	public void close() throws IOException {
		outputStream.close();
	}

}
