/*
 * Adds only getCount to ZCLOutputStream; the counting itself is left to the subclass.
 */
package com.zoho.commons.io;

import java.io.OutputStream;

/**
 * An output stream that counts the bytes written through it.
 */
public abstract class CountingOutputStream extends ZCLOutputStream {

	protected CountingOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Bytes written so far.
	 */
	public abstract long getCount();

}
