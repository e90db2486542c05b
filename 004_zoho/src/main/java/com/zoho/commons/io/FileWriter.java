/*
 * Declares a writer that accepts raw bytes as well as the header, column type and data row steps
 * of CSVWriterAdvanced, and is closed through AutoCloseable.
 */
package com.zoho.commons.io;

import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.ex.DataValidationException;

public interface FileWriter extends AutoCloseable {

	void write(byte[] buffer) throws Exception;

	void write(byte[] buffer, int offset, int length) throws Exception;

	void writeHeaderRow(String[] header) throws Exception;

	void setColumnDataTypes(ColumnDataType[] types) throws DataValidationException;

	void writeDataRow(Object[] row) throws Exception;

}
