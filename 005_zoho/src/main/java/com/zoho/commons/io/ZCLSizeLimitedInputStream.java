/*
 * Counts the bytes read through the wrapped stream and throws SizeLimitExceededException once the
 * running total passes the limit set at construction. The limit must be at least 1.
 */
package com.zoho.commons.io;

import com.zoho.commons.exception.SizeLimitExceededException;

import java.io.IOException;
import java.io.InputStream;

public class ZCLSizeLimitedInputStream extends ZCLInputStream {
	
	private final int limitInBytes;
	private int readCnt = 0;
	
	ZCLSizeLimitedInputStream(InputStream in, int limitInBytes) {
		super(in);
		if(limitInBytes < 1) {throw new IllegalArgumentException(limitInBytes+" is not a finite number");}
		this.limitInBytes = limitInBytes;
	}

	@Override
	public int read() throws IOException {
		// The single-byte read counts the call before reading, so with a limit of 3 the fourth
		// call throws.
		++readCnt;
		if(readCnt <= limitInBytes){
			return super.read();
		}
		throw new SizeLimitExceededException("Limit " + limitInBytes +" Exceeded");
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		// Bulk reads check the total only after the delegate returns, so the bytes that cross the
		// limit are already in b when the exception is thrown.
		int n = super.read(b);
		readCnt += n;
		if(readCnt <= limitInBytes){
			return n;
		}
		throw new SizeLimitExceededException("Limit " + limitInBytes +" Exceeded");
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		readCnt += n;
		if(readCnt <= limitInBytes){
			return n;
		}
		throw new SizeLimitExceededException("Limit " + limitInBytes +" Exceeded");
	}
}
