package com.zoho.commons.io;

import com.zoho.commons.util.ResourceTracker;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Registers with ResourceTracker when opened. Array writes go straight to the wrapped stream, so a
 * subclass that overrides write(int) or the array writes does not see the same bytes twice.
 */
public class ZCLOutputStream extends FilterOutputStream {

	public ZCLOutputStream(OutputStream out) {
		super(out);
		ResourceTracker.openResource(this);
	}

	@Override
	public void write(byte[] b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// This is in finally, so the stream is unregistered even when close throws.
			ResourceTracker.closeResource(this);
		}
	}

}
