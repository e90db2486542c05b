/*
 * Reads a CSV stream row by row and turns each data row into typed Java objects, using one
 * declared column type per header column. Calls must follow a fixed order: readHeaderRow fixes the
 * column count, setColumnDataTypes checks the types against it, and readDataRow then converts one
 * row per call, returning null once input ends. The null sentinels from StreamConstants map back
 * to null, matching what CSVWriterAdvanced writes.
 */
package com.zoho.commons.io;

import au.com.bytecode.opencsv.CSVReader;

import com.zoho.commons.db.rdbms.enums.BasicDataType;
import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.ex.DataValidationException;

import java.io.IOException;
import java.io.Reader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.zoho.commons.io.StreamConstants.CSV_ESCAPE_CHARACTER;
import static com.zoho.commons.io.StreamConstants.CSV_QUOTE_CHARACTER;
import static com.zoho.commons.io.StreamConstants.CSV_SEPARATOR;
import static com.zoho.commons.io.StreamConstants.NULL_VALUE_FOR_NON_STRING;
import static com.zoho.commons.io.StreamConstants.NULL_VALUE_FOR_STRING;

public class CSVReaderAdvanced implements AutoCloseable {

	private static final Logger LOGGER = Logger.getLogger(CSVReaderAdvanced.class.getName());

	private CSVReader csvReader;

	/**
	 * Set by readHeaderRow. setColumnDataTypes and readDataRow unbox it, so calling either before
	 * the header is read throws NullPointerException.
	 */
	private Integer noOfColumns;
	private String[] headers;
	private ColumnDataType[] types;

	public CSVReaderAdvanced(Reader reader) {
		this.csvReader = new CSVReader(reader, CSV_SEPARATOR, CSV_QUOTE_CHARACTER, CSV_ESCAPE_CHARACTER);
	}

	public String[] readHeaderRow() throws IOException {
		headers = this.csvReader.readNext();
		noOfColumns = headers.length;
		return headers;
	}

	public void setColumnDataTypes(ColumnDataType[] types) throws DataValidationException {
		// Logs the header count, the type count and both rows at SEVERE before rejecting a
		// mismatch, so the stored types always line up with the header.
		if(noOfColumns != types.length) {
			LOGGER.log(Level.SEVERE, "HeaderRow no of columns: {0} DataTypeRow no of columns {1}", new Object[]{noOfColumns, types.length});
			LOGGER.log(Level.SEVERE, "HeaderRow content: {0}", new Object[]{Arrays.asList(headers)});
			LOGGER.log(Level.SEVERE, "DataTypeRow content: {0}", new Object[]{Arrays.asList(types)});
			throw new DataValidationException("No of Header Columns is not equal to no of DataType Columns in CSVReaderAdvanced");
		}
		this.types = types;
	}

	public Object[] readDataRow() throws IOException, ParseException, DataValidationException {
		if(this.types == null) {
			throw new DataValidationException("ColumnDataTypes should not be null in CSVReaderAdvanced");
		}
		String[] rowString = this.csvReader.readNext();
		// A null from readNext means end of input, and it is passed on to the caller as null.
		if(rowString == null) {
			return null;
		}
		if(noOfColumns != rowString.length) {
			LOGGER.log(Level.SEVERE, "HeaderRow no of columns: {0} DataRow no of columns {1}", new Object[]{noOfColumns, rowString.length});
			LOGGER.log(Level.SEVERE, "HeaderRow content: {0}", new Object[]{Arrays.asList(headers)});
			LOGGER.log(Level.SEVERE, "DataRow content: {0}", new Object[]{Arrays.asList(rowString)});
			throw new DataValidationException("No of Header Columns is not equal to no of Data Columns in CSVReaderAdvanced");
		}

		Object[] rowObject = new Object[noOfColumns];
		Object cellObject = null;

		for(int i = 0; i < noOfColumns; i++) {
			String cellString = rowString[i];
			// Each entry must be a BasicDataType, or this cast throws ClassCastException.
			BasicDataType type = (BasicDataType)this.types[i];
			// NULL_VALUE_FOR_STRING means null for any column. NULL_VALUE_FOR_NON_STRING means
			// null for every type except CHAR, where it stays a literal string.
			if(cellString.equals(NULL_VALUE_FOR_STRING) || (cellString.equals(NULL_VALUE_FOR_NON_STRING) && !type.equals(BasicDataType.CHAR))) {
				cellObject = null;
			} else {
				switch (type) {
					case BOOLEAN:
						// Any text other than true, in any letter case, gives false, so "yes"
						// becomes Boolean.FALSE.
						cellObject = Boolean.valueOf(cellString);
						break;
					case TINYINT:
						// TINYINT is read into an Integer, the same as INTEGER. Malformed numbers
						// throw NumberFormatException from valueOf.
						cellObject = Integer.valueOf(cellString);
						break;
					case INTEGER:
						cellObject = Integer.valueOf(cellString);
						break;
					case BIGINT:
						cellObject = Long.valueOf(cellString);
						break;
					case DOUBLE:
						cellObject = Double.valueOf(cellString);
						break;
					case DATE:
						cellObject = IOUtils.getSqlDate(cellString);
						break;
					case DATETIME:
						// The cell holds epoch milliseconds, so "1500" becomes a Timestamp 1.5
						// seconds after the epoch.
						cellObject = new Timestamp(Long.parseLong(cellString));
						break;
					case TIME:
						cellObject = IOUtils.getSqlTime(cellString);
						break;
					case CHAR:
						// NUL characters are stripped from text values.
						cellObject = cellString.replaceAll("\0","");
						break;
					default:
						throw new DataValidationException("Invalid ColumnDataType was specified in CSVReaderAdvanced");
				}
			}
			rowObject[i] = cellObject;
		}
		return rowObject;
	}

	@Override
	public void close() throws Exception {
		if (this.csvReader != null) {
			this.csvReader.close();
		}
	}

}
