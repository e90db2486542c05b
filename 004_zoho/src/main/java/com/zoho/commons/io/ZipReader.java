/*
 * Extends FileReader with a step that advances to the next zip entry.
 */
package com.zoho.commons.io;

import java.util.zip.ZipEntry;

public interface ZipReader extends FileReader {

	ZipEntry getNextEntry() throws Exception;

}
