/*
 * Opens input and output streams for paths given relative to a storage location, and reports
 * whether a file exists at such a path.
 */
package com.zoho.commons.io;

import java.io.InputStream;
import java.io.OutputStream;

public interface StorageLocation {

	OutputStream getOutputStream(String relativePath) throws Exception;

	InputStream getInputStream(String relativePath) throws Exception;
	
	boolean doesFileExists(String relativePath) throws Exception;

}
