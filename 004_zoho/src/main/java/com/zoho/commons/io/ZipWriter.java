/*
 * Combines FileWriter with a byte count, the steps that open, close and finish zip entries, and an
 * OutputStream accessor.
 */
package com.zoho.commons.io;

import java.io.OutputStream;
import java.util.zip.ZipEntry;

public interface ZipWriter extends FileWriter, SizedStream {

	void putNextEntry(ZipEntry zipEntry) throws Exception;

	void closeEntry() throws Exception;

	OutputStream getOutputStream();
	
	void finish() throws Exception;

}
