package com.zoho.commons.io;

import com.zoho.commons.util.ResourceTracker;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Registers with ResourceTracker when opened. FilterOutputStream writes arrays one byte at a time.
 */
public class ZCLOutputStream extends FilterOutputStream {

	public ZCLOutputStream(OutputStream out) {
		super(out);
		ResourceTracker.openResource(this);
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
