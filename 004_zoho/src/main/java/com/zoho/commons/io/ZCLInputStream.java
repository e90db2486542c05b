/*
 * Each instance registers itself with ResourceTracker in the constructor and unregisters in close,
 * so an open stream stays registered until close is called.
 */
package com.zoho.commons.io;

import com.zoho.commons.util.ResourceTracker;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Registers with ResourceTracker when opened. read(byte[]) goes straight to the wrapped stream, so a
 * subclass that overrides read(byte[], int, int) does not see the same bytes twice.
 */
public class ZCLInputStream extends FilterInputStream {

	public ZCLInputStream(InputStream in) {
		super(in);
		ResourceTracker.openResource(this);
	}

	/**
	 * Returns a new registered wrapper on each call.
	 */
	public static InputStream wrap(InputStream in) {
		return new ZCLInputStream(in);
	}

	@Override
	public int read(byte[] b) throws IOException {
		return in.read(b);
	}

	@Override
	public void close() throws IOException {
		try {
			// Closes the wrapped stream through FilterInputStream.
			super.close();
		} finally {
			// This is in finally, so the stream is unregistered even when close throws.
			ResourceTracker.closeResource(this);
		}
	}

}
