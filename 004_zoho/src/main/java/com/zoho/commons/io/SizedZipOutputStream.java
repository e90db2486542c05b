package com.zoho.commons.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The counter sits below the deflater, so it counts compressed output and zip headers, not input
 * bytes. Data still buffered in the deflater is not counted yet (see getFlushedSize).
 */
public class SizedZipOutputStream extends ZipOutputStream implements SizedStream {

	/**
	 * True while a DEFLATED entry is open, the only time the deflater may be flushed.
	 */
	private boolean deflating;

	/**
	 * Deflater input already pushed out by getFlushedSize.
	 */
	private long flushedInput;

	public SizedZipOutputStream(OutputStream outputStream) {
		super(new SizedOutputStream(outputStream));
	}
	
	@Override
	public void putNextEntry(ZipEntry e) throws IOException {
		super.putNextEntry(e);
		deflating = e.getMethod() == DEFLATED;
		flushedInput = 0;
	}

	@Override
	public void closeEntry() throws IOException {
		super.closeEntry();
		deflating = false;
	}

	@Override
	public void write(byte[] b) throws IOException {
		// Sends all array writes through the one synchronized three-argument path.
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
		// out is always the SizedOutputStream built in the constructor, so this cast holds.
		return ((SizedOutputStream)this.out).getCurrentSize();
	}

	/**
	 * The size once the deflater has pushed out what it holds. Deflate output is not bigger than its
	 * input, so the deflater is flushed (a sync flush, which costs compression) only when the input
	 * it may still hold could bring the size to atLeast; below that the count so far is returned.
	 */
	public Long getFlushedSize(long atLeast) throws IOException {
		if (deflating && getCurrentSize() + def.getBytesRead() - flushedInput >= atLeast) {
			for (int n; (n = def.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH)) > 0;) {
				out.write(buf, 0, n);
			}
			flushedInput = def.getBytesRead();
		}
		return getCurrentSize();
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
