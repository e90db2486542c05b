/*
 * Builds a ZipOutputStream on top of a SizedOutputStream. getCurrentSize therefore reports the
 * compressed bytes, headers included, that have reached the target stream, not the bytes passed to
 * write. The other overrides only delegate, except write(byte[]), which routes through the
 * three-argument write.
 */
package com.zoho.commons.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SizedZipOutputStream extends ZipOutputStream implements SizedStream {

	public SizedZipOutputStream(OutputStream outputStream) {
		super(new SizedOutputStream(outputStream));
	}
	
	@Override
	public void putNextEntry(ZipEntry e) throws IOException {
		super.putNextEntry(e);
	}

	@Override
	public void closeEntry() throws IOException {
		super.closeEntry();

	}

	@Override
	public void write(byte[] b) throws IOException {
		this.write(b, 0, b.length);
	}
	
	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		super.write(b, off, len);
	}

	@Override
	public void finish() throws IOException {
		super.finish();
	}

	@Override
	public Long getCurrentSize() {
		// The cast holds because the constructor always wraps the target in a SizedOutputStream.
		return ((SizedOutputStream)this.out).getCurrentSize();
	}

	@Override
	public void resetCurrentSize() {
		((SizedOutputStream)this.out).resetCurrentSize();
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

}
