package com.zoho.commons.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.zoho.commons.db.rdbms.enums.BasicDataType;
import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.db.rdbms.enums.UserDefinedDataType;
import com.zoho.commons.io.ex.DataValidationException;
import com.zoho.internal.commons.io.FileReaderAdvanced;
import com.zoho.internal.commons.io.FileWriterAdvanced;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.Test;

/** Typed CSV written to a stream and read back, every type the 003 reader and writer handle. */
public class TypedCsvTest {

	private static final ColumnDataType[] TYPES = {BasicDataType.BOOLEAN, BasicDataType.INTEGER, BasicDataType.TINYINT,
			BasicDataType.BIGINT, BasicDataType.FLOAT, BasicDataType.DOUBLE, BasicDataType.DATE, BasicDataType.TIME,
			BasicDataType.DATETIME, BasicDataType.TIMESTAMP, BasicDataType.CHAR, BasicDataType.BLOB,
			UserDefinedDataType.SEARCHABLE_CTEXT, UserDefinedDataType.SEARCHABLE_CTEXT_OEK, UserDefinedDataType.ANNOTATION,
			UserDefinedDataType.CTEXT_OEK, UserDefinedDataType.TRANSFORMATIONSCRIPT, UserDefinedDataType.SIGNEDTINYINT};
	private static final String TEXT = "line one\r\nline \"two\", with \\ and é\nend";

	private static String[] header() {
		String[] header = new String[TYPES.length];
		for (int i = 0; i < TYPES.length; i++) {
			header[i] = "C_" + TYPES[i];
		}
		return header;
	}

	@Test
	public void typedRowsRoundTrip() throws Exception {
		Timestamp ts = new Timestamp(1700000000123L);
		byte[] blob = {0, 1, 2, (byte) 0xFF, '\n', ','};
		Object[] row = {true, 7, 3, 1L << 40, 1.5f, 2.25d, Date.valueOf("2024-02-29"), Time.valueOf("23:59:58"), ts, ts,
				TEXT + "\u0000", new ByteArrayInputStream(blob), TEXT, "oek", "note", "c", "script", -5};
		Object[] nulls = new Object[TYPES.length];
		Object[] empties = nulls.clone();
		empties[10] = "";

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileWriterAdvanced writer = new FileWriterAdvanced(out);
		writer.writeHeaderRow(header());
		writer.setColumnDataTypes(TYPES);
		writer.writeDataRow(row);
		writer.writeDataRow(nulls);
		writer.writeDataRow(empties);
		writer.close();

		FileReaderAdvanced reader = new FileReaderAdvanced(new ByteArrayInputStream(out.toByteArray()));
		assertArrayEquals(header(), reader.readHeaderRow());
		reader.setColumnDataTypes(TYPES);
		Object[] back = reader.readDataRow();
		Object[] expected = {true, 7, 3, 1L << 40, 1.5f, 2.25d, Date.valueOf("2024-02-29"), Time.valueOf("23:59:58"), ts, ts,
				TEXT, blob, TEXT, "oek", "note", "c", "script", -5};
		for (int i = 0; i < TYPES.length; i++) {
			if (i == 11) {
				assertArrayEquals((byte[]) expected[i], (byte[]) back[i]);
			} else {
				assertEquals(TYPES[i].toString(), expected[i], back[i]);
			}
		}
		assertArrayEquals(nulls, reader.readDataRow());
		assertArrayEquals(empties, reader.readDataRow());
		assertNull(reader.readDataRow());
		reader.close();
	}

	@Test
	public void blobReadBackIsWritableAndColumnCountsAreChecked() throws Exception {
		ColumnDataType[] types = {BasicDataType.BLOB, BasicDataType.TIMESTAMP};
		CSVReaderAdvanced source = new CSVReaderAdvanced(new StringReader("B,T\nAAEC,2024-01-02 03:04:05\n"));
		source.readHeaderRow();
		source.setColumnDataTypes(types);
		Object[] row = source.readDataRow();
		assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), row[1]);

		StringWriter copy = new StringWriter();
		CSVWriterAdvanced writer = new CSVWriterAdvanced(copy);
		writer.writeHeaderRow(new String[] {"B", "T"});
		writer.setColumnDataTypes(types);
		writer.writeDataRow(row);
		writer.close();
		assertEquals("\"B\",\"T\"\n\"AAEC\",\"" + Timestamp.valueOf("2024-01-02 03:04:05").getTime() + "\"\n", copy.toString());

		assertThrows(DataValidationException.class, () -> writer.setColumnDataTypes(new ColumnDataType[] {BasicDataType.CHAR}));
		assertThrows(DataValidationException.class, () -> writer.writeDataRow(new Object[] {null}));
		CSVReaderAdvanced shortRow = new CSVReaderAdvanced(new StringReader("A,B\n1\n"));
		shortRow.readHeaderRow();
		shortRow.setColumnDataTypes(new ColumnDataType[] {BasicDataType.INTEGER, BasicDataType.INTEGER});
		assertThrows(DataValidationException.class, shortRow::readDataRow);
	}
}
