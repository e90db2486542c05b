/*
 * Wraps an output stream and counts the bytes passed through it, so callers can ask how much has
 * been written. The count can also be zeroed between segments.
 */
package com.zoho.commons.io;

import java.io.IOException;
import java.io.OutputStream;

public class SizedOutputStream extends OutputStream implements SizedStream
	{
		private OutputStream outputStream;
		/**
		 * The running byte total. It is reset to 0 by the constructor and by resetCurrentSize, and
		 * close and flush do not touch it.
		 */
		private Long currentSize;

		public SizedOutputStream(OutputStream outputStream)
			{
				this.outputStream = outputStream;
				this.currentSize = 0L;
			}

		@Override
		public void write(int b) throws IOException
			{
				// The delegate writes first, so if it throws, the count is not advanced for that
				// call.
				this.outputStream.write(b);
				this.currentSize++;
			}

		@Override
		public void write(byte[] b) throws IOException
			{
				this.outputStream.write(b);
				this.currentSize += b.length;
			}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
			{
				this.outputStream.write(b, off, len);
				// Adds len, not b.length. For example, writing 4 bytes at offset 10 of a 100-byte
				// array adds 4.
				this.currentSize += len;
			}

		@Override
		public void flush() throws IOException
			{
				this.outputStream.flush();
			}

		@Override
		public Long getCurrentSize()
			{
				return this.currentSize;
			}

		@Override
		public void resetCurrentSize()
			{
				// Zeroing the count does not flush or otherwise affect the wrapped stream.
				this.currentSize = 0L;
			}

		@Override
		public void close() throws IOException
			{
				this.outputStream.close();
			}
	}
