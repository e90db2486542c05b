/*
 * Abstracts a place where files are read and written by path, with existence and file-count
 * queries. Every method may throw any Exception.
 */
package com.zoho.commons.io;

import java.io.InputStream;
import java.io.OutputStream;

public interface StorageLocation
	{
		OutputStream getOutputStream(String destPath) throws Exception;

		InputStream getInputStream(String destPath) throws Exception;

		boolean doesFileExists(String destPath) throws Exception;

		long getFileCount(String path) throws Exception;
	}
