package com.zoho.commons.io;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.zoho.commons.db.rdbms.enums.BasicDataType;
import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.db.rdbms.enums.UserDefinedDataType;
import com.zoho.commons.io.ex.DataValidationException;

import java.io.Reader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSVReaderAdvanced implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(CSVReaderAdvanced.class.getName());

    private final CSVReader csvReader;
    private Integer noOfColumns;
    private String[] headers;
    private ColumnDataType[] types;

    public CSVReaderAdvanced(Reader reader) {
        CSVParser csvParser = new CSVParserBuilder()
                .withSeparator(',')
                .withQuoteChar('"')
                .withEscapeChar('\\')
                .build();
        this.csvReader = new CSVReaderBuilder(new CRPreservingBufferedReader(reader))
                .withCSVParser(csvParser)
                .build();
    }

    public String[] readHeaderRow() throws Exception {
        this.headers = this.csvReader.readNext();
        this.noOfColumns = this.headers.length;
        return this.headers;
    }

    public void setColumnDataTypes(ColumnDataType[] types) throws DataValidationException {
        if (this.noOfColumns != types.length) {
            LOGGER.log(Level.SEVERE, "HeaderRow no of columns: {0} DataTypeRow no of columns {1}", new Object[]{noOfColumns, types.length});
            LOGGER.log(Level.SEVERE, "HeaderRow content: {0}", new Object[]{Arrays.asList(headers)});
            LOGGER.log(Level.SEVERE, "DataTypeRow content: {0}", new Object[]{Arrays.asList(types)});
            throw new DataValidationException("No of Header Columns is not equal to no of DataType Columns in CSVReaderAdvanced");
        }
        this.types = types;
    }

    public Object[] readDataRow() throws Exception {
        if (this.types == null) {
            throw new DataValidationException("ColumnDataTypes should not be null in CSVReaderAdvanced");
        }

        String[] rowString = this.csvReader.readNext();
        if (rowString == null) {
            return null;
        }

        if (rowString.length != this.noOfColumns) {
            logColumnMismatch(rowString);
            throw new DataValidationException("No of Header Columns is not equal to no of Data Columns in CSVReaderAdvanced");
        }

        Object[] rowObject = new Object[this.noOfColumns];
        for (int i = 0; i < this.noOfColumns; i++) {
            rowObject[i] = parseCellValue(rowString[i], this.types[i]);
        }
        return rowObject;
    }

    private void logColumnMismatch(String[] rowString) {
        LOGGER.log(Level.SEVERE, "HeaderRow no of columns: {0} DataRow no of columns {1}", new Object[]{noOfColumns, rowString.length});
        LOGGER.log(Level.SEVERE, "HeaderRow content: {0}", Arrays.asList(headers));
        LOGGER.log(Level.SEVERE, "DataRow content: {0}", Arrays.asList(rowString));
    }

    private Object parseCellValue(String cell, ColumnDataType type) throws ParseException, DataValidationException {
        if (type instanceof UserDefinedDataType) {
            return parseUserDefinedType(cell, (UserDefinedDataType) type);
        } else {
            return parseBasicType(cell, (BasicDataType) type);
        }
    }

    private Object parseUserDefinedType(String cell, UserDefinedDataType type) throws DataValidationException {
        if (isNullValueForString(cell) || (cell.equals("") && type.equals(UserDefinedDataType.SIGNEDTINYINT))) {
            return null;
        }

        switch (type) {
            case SEARCHABLE_CTEXT:
            case SEARCHABLE_CTEXT_OEK:
            case ANNOTATION:
            case CTEXT_OEK:
            case TRANSFORMATIONSCRIPT:
                return cell;
            case SIGNEDTINYINT:
                return Integer.valueOf(cell);
            default:
                throw new DataValidationException("Invalid UserDefinedDataType in CSVReaderAdvanced: " + type);
        }
    }

    private Object parseBasicType(String cell, BasicDataType type) throws DataValidationException {
        if (isNullValueForString(cell) || isNullValueForNonString(cell, type)) {
            return null;
        }

        switch (type) {
            case BOOLEAN:
                return Boolean.valueOf(cell);
            case TINYINT:
            case INTEGER:
                return Integer.valueOf(cell);
            case BIGINT:
                return Long.valueOf(cell);
            case FLOAT:
                return Float.valueOf(cell);
            case DOUBLE:
                return Double.valueOf(cell);
            case DATE:
                return IOUtils.getSqlDate(cell);
            case DATETIME:
                return new Timestamp(Long.parseLong(cell));
            case TIME:
                return IOUtils.getSqlTime(cell);
            case CHAR:
                return removeNullCharacters(cell);
            case BLOB:
                return Base64.getDecoder().decode(cell);
            case TIMESTAMP:
                return parseTimestamp(cell);
            default:
                throw new DataValidationException("Invalid BasicDataType in CSVReaderAdvanced: " + type);
        }
    }

    private String removeNullCharacters(String input) {
        return input.replaceAll("\u0000", "");
    }

    private boolean isNullValueForString(String cell) {
        return cell.equals(StreamConstants.NULL_VALUE_FOR_STRING);
    }

    private boolean isNullValueForNonString(String cell, BasicDataType type) {
        return cell.equals("") && (!type.equals(BasicDataType.CHAR) && !type.equals(BasicDataType.BLOB));
    }

    private Timestamp parseTimestamp(String cell) {
        try {
            return new Timestamp(Long.parseLong(cell));
        } catch (NumberFormatException e) {
            return Timestamp.valueOf(cell);
        }
    }

    @Override
    public void close() throws Exception {
        if (this.csvReader != null) {
            this.csvReader.close();
        }
    }
}
