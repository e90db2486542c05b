/*
 * Declares a reader that offers both raw byte reads and the row-oriented steps of
 * CSVReaderAdvanced, and is closed through AutoCloseable.
 */
package com.zoho.commons.io;

import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.ex.DataValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public interface FileReader extends AutoCloseable {

	int read(byte[] buffer) throws IOException;

	int read(byte[] buffer, int offset, int length) throws IOException;

	String[] readHeaderRow() throws IOException;

	void setColumnDataTypes(ColumnDataType[] types) throws DataValidationException;

	/**
	 * In CSVReaderAdvanced the same method returns null at end of input.
	 */
	Object[] readDataRow() throws IOException, ParseException, DataValidationException;
	
	InputStream getInputStream() throws Exception;

}
