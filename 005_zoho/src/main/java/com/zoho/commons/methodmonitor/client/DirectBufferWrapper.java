/*
 * Off-heap string store: put appends a string's UTF-8 bytes at the current position, and get reads
 * any byte range back as a string without moving that position. Nothing records where each string
 * starts, so callers must keep the byte offsets and lengths themselves.
 */
package com.zoho.commons.methodmonitor.client;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Appends strings as UTF-8 bytes into a direct buffer that grows in whole multiples of
 * its old capacity.
 */
public class DirectBufferWrapper {
	
	private static final int DEFAULT_CAPACITY = 1000;
	private ByteBuffer buffer;

	public DirectBufferWrapper(int capacity) {
		int newCapacity = DEFAULT_CAPACITY;
		// Requests up to 1000 get 1000, and larger ones round up: 2500 gives 3000, and 2000 also
		// gives 3000.
		if(capacity > DEFAULT_CAPACITY) {
			newCapacity = checkAndReturnRequiredCapacity(capacity, DEFAULT_CAPACITY);
		}
		this.buffer = ByteBuffer.allocateDirect(newCapacity);
	}

	private int checkAndReturnRequiredCapacity(int lengthNeeded, int oldCapacity) {
		// The quotient is an int, so the result is the old capacity times (lengthNeeded /
		// oldCapacity + 1); for example, 1200 with an old capacity of 1000 gives 2000.
		int offset = (int) Math.ceil(lengthNeeded/oldCapacity);
		int newCapacity = oldCapacity * (offset+1);
		return newCapacity;
	}

	private void ensureCapacity(int lengthNeeded) {
		if(lengthNeeded > buffer.remaining()) {
			this.grow(lengthNeeded);
		}
	}

	private void grow(int lengthNeeded) {
		// Sizes for everything written so far plus the new bytes. At position 900 of 1000, adding
		// 300 bytes needs 1200 and grows the buffer to 2000. flip then put copies the written
		// bytes and leaves the new buffer's position right after them.
		int newCapacity = checkAndReturnRequiredCapacity(lengthNeeded + buffer.position(), buffer.capacity());
		ByteBuffer tempBuffer = ByteBuffer.allocateDirect(newCapacity);
        buffer.flip();
        tempBuffer.put(buffer);
        buffer = tempBuffer;
	}

	public void put(String data) {
		// capacity is reserved for the encoded bytes, which may outnumber the chars
		byte[] dataAsBytes = data.getBytes(StandardCharsets.UTF_8);
		ensureCapacity(dataAsBytes.length);
		buffer.put(dataAsBytes);
	}

	/**
	 * position and length are byte offsets, not character counts. Reading past the written data
	 * returns whatever bytes the buffer holds there, and reading past the capacity throws.
	 */
	public String get(int position, int length) {
		int writePosition = buffer.position();
		buffer.position(position);
		byte[] dataAsBytes = new byte[length];
		buffer.get(dataAsBytes);
		buffer.position(writePosition);
		return new String(dataAsBytes, StandardCharsets.UTF_8);
	}
}
