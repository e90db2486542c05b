/*
 * Adds only getCount to ZCLInputStream, so counting wrappers still register and unregister with
 * ResourceTracker.
 */
package com.zoho.commons.io;

import java.io.InputStream;

/**
 * An input stream that counts the bytes read through it.
 */
public abstract class CountingInputStream extends ZCLInputStream {

	protected CountingInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Bytes read so far; skipped bytes are not counted.
	 */
	public abstract long getCount();

}
