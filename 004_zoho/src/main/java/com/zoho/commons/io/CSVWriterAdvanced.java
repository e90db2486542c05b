/*
 * Writes a header row and then typed data rows as CSV, as the inverse of CSVReaderAdvanced.
 * writeHeaderRow fixes the column count, setColumnDataTypes must match it, and writeDataRow turns
 * each value into text. It uses the same null sentinels and the same date, time and timestamp
 * encodings that the reader parses.
 */
package com.zoho.commons.io;

import au.com.bytecode.opencsv.CSVWriter;

import com.zoho.commons.db.rdbms.enums.BasicDataType;
import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.ex.DataValidationException;

import java.io.IOException;
import java.io.Writer;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import static com.zoho.commons.io.StreamConstants.CSV_ESCAPE_CHARACTER;
import static com.zoho.commons.io.StreamConstants.CSV_QUOTE_CHARACTER;
import static com.zoho.commons.io.StreamConstants.CSV_SEPARATOR;
import static com.zoho.commons.io.StreamConstants.NULL_VALUE_FOR_NON_STRING;
import static com.zoho.commons.io.StreamConstants.NULL_VALUE_FOR_STRING;

public class CSVWriterAdvanced implements AutoCloseable {

	private CSVWriter csvWriter;

	/**
	 * Set by writeHeaderRow and unboxed in the count checks, so the header must be written before
	 * any types or rows.
	 */
	private Integer noOfColumns;
	private ColumnDataType[] types;

	public CSVWriterAdvanced(Writer writer) {
		this.csvWriter = new CSVWriter(writer, CSV_SEPARATOR, CSV_QUOTE_CHARACTER, CSV_ESCAPE_CHARACTER);
	}

	public void writeHeaderRow(String[] header) {
		this.noOfColumns = header.length;
		this.csvWriter.writeNext(header);
	}

	public void setColumnDataTypes(ColumnDataType[] types) throws DataValidationException {
		if(noOfColumns != types.length) {
			throw new DataValidationException("No of Columns is not equal to No of ColumnDataTypes in CSVWriterAdvanced");
		}
		this.types = types;
	}

	public void writeDataRow(Object[] row) throws DataValidationException {
		if(this.types == null) {
			throw new DataValidationException("ColumnDataTypes should not be null in CSVWriterAdvanced");
		}
		if(noOfColumns != row.length) {
			throw new DataValidationException("No of Columns is not equal to No of Values in CSVWriterAdvanced");
		}

		String[] values = new String[noOfColumns];

		for(int i = 0; i < noOfColumns; i++) {
			Object cell = row[i];
			ColumnDataType type = this.types[i];
			if(cell == null) {
				// A null CHAR cell gets a different sentinel from other nulls, because the reader
				// turns NULL_VALUE_FOR_NON_STRING into null for every column except CHAR.
				if(type.equals(BasicDataType.CHAR)) {
					cell = NULL_VALUE_FOR_STRING;
				} else {
					cell = NULL_VALUE_FOR_NON_STRING;
				}
			} else {
				if(type.equals(BasicDataType.DATE)) {
					// Each temporal cell must already be of the matching java.sql class, or the
					// cast throws ClassCastException.
					cell = IOUtils.getStringDate((Date)cell);
				}
				if(type.equals(BasicDataType.DATETIME)) {
					// Stored as epoch milliseconds, so a Timestamp 1.5 seconds after the epoch is
					// written as 1500.
					cell = ((Timestamp)cell).getTime();
				}
				if(type.equals(BasicDataType.TIME)) {
					cell = IOUtils.getStringTime((Time)cell);
				}
			}
			// All other types use toString, whose output the reader's valueOf calls read back.
			values[i] = cell.toString();
		}
		this.csvWriter.writeNext(values);
	}

	public void flush() throws IOException{
		if (this.csvWriter != null) {
			this.csvWriter.flush();
		}
	}

	@Override
	public void close() throws Exception {
		if (this.csvWriter != null) {
			this.csvWriter.close();
		}
	}

}
