/*
 * Writes two CSV entries and one raw entry into an in-memory zip through SingleZipWriter. It
 * checks that the writer's size counter tracks the bytes that reach the target and that the
 * counter restarts on reset. It then reads everything back with SingleZipReader: headers, typed
 * rows, the raw bytes through read, and null once the entries run out.
 */
package com.zoho.internal.commons.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zoho.commons.db.rdbms.enums.BasicDataType;
import com.zoho.commons.db.rdbms.enums.ColumnDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;

import org.junit.Test;

/** One zip of CSV entries (and a raw entry) with its compressed size count. */
public class SingleZipTest {

	@Test
	public void zipOfCsvEntriesWithSizeCount() throws Exception {
		ColumnDataType[] types = {BasicDataType.INTEGER, BasicDataType.CHAR};
		byte[] raw = "raw bytes, not CSV\n".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		SingleZipWriter writer = new SingleZipWriter(target);
		for (String name : new String[] {"a.csv", "b.csv"}) {
			writer.putNextEntry(new ZipEntry(name));
			writer.writeHeaderRow(new String[] {"ID", "NAME"});
			writer.setColumnDataTypes(types);
			for (int i = 0; i < 500; i++) {
				writer.writeDataRow(new Object[] {i, name + " row " + i});
			}
			writer.closeEntry();
			// After each closeEntry the counter equals every byte in target so far. For b.csv it
			// still includes a.csv, because nothing reset it in between.
			assertEquals(target.size(), writer.getCurrentSize().longValue());
		}
		int sizeAtReset = target.size();
		// From here the counter covers only bytes added after sizeAtReset, so the raw entry is
		// measured alone.
		writer.resetCurrentSize();
		writer.putNextEntry(new ZipEntry("raw.bin"));
		// write sends bytes into the entry as-is, with no CSV row handling.
		writer.write(raw);
		writer.closeEntry();
		assertEquals(target.size() - sizeAtReset, writer.getCurrentSize().longValue());
		writer.finish();
		writer.close();

		SingleZipReader reader = new SingleZipReader(new ByteArrayInputStream(target.toByteArray()));
		for (String name : new String[] {"a.csv", "b.csv"}) {
			assertEquals(name, reader.getNextEntry().getName());
			assertArrayEquals(new String[] {"ID", "NAME"}, reader.readHeaderRow());
			reader.setColumnDataTypes(types);
			int rows = 0;
			for (Object[] row; (row = reader.readDataRow()) != null; rows++) {
				// The INTEGER column comes back as an Integer equal to the row index, not as text,
				// because the reader applies the types set above.
				assertArrayEquals(new Object[] {rows, name + " row " + rows}, row);
			}
			assertEquals(500, rows);
		}
		assertEquals("raw.bin", reader.getNextEntry().getName());
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		byte[] buf = new byte[4];
		// A 4-byte buffer forces many reads; -1 marks the end of this entry only, since
		// getNextEntry is still called afterwards.
		for (int n; (n = reader.read(buf)) != -1;) {
			back.write(buf, 0, n);
		}
		assertArrayEquals(raw, back.toByteArray());
		// After the third entry there are no more, so null is returned.
		assertNull(reader.getNextEntry());
		reader.close();
	}
}
