/*
 * Exercises MultiZipWriter and MultiZipReader against a storage location backed by a temporary
 * folder. Rows written under a base name spill into numbered chunk files once the byte count
 * reaches the threshold given to the constructor. The reader walks all chunks and returns each
 * entry's rows in order. Both sides throw MultiZipBatchLimitException when the chunk count exceeds
 * the limit, and a too-large threshold is rejected when the writer is built.
 */
package com.zoho.internal.commons.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zoho.commons.db.rdbms.enums.BasicDataType;
import com.zoho.commons.db.rdbms.enums.ColumnDataType;
import com.zoho.commons.io.StorageLocation;
import com.zoho.commons.io.ex.MultiZipBatchLimitException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Chunked multi-zip export and import at a caller's folder-backed storage location. */
public class MultiZipTest {

	/**
	 * Shared by writer and reader; each side must set the same types for the rows to round-trip as
	 * Integer and String.
	 */
	private static final ColumnDataType[] TYPES = {BasicDataType.INTEGER, BasicDataType.CHAR};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The caller's StorageLocation: paths are file names in one folder. */
	static class FolderLocation implements StorageLocation {
		/**
		 * Every path resolves inside this one folder; TemporaryFolder gives each test a fresh one.
		 */
		private final Path dir;

		FolderLocation(Path dir) {
			this.dir = dir;
		}

		public OutputStream getOutputStream(String destPath) throws Exception {
			// destPath is a bare file name such as "sized_1.zip", as the size loop below reads it
			// back.
			return Files.newOutputStream(dir.resolve(destPath));
		}

		public InputStream getInputStream(String destPath) throws Exception {
			return Files.newInputStream(dir.resolve(destPath));
		}

		public boolean doesFileExists(String destPath) {
			return Files.exists(dir.resolve(destPath));
		}

		public long getFileCount(String path) throws Exception {
			try (Stream<Path> files = Files.list(dir)) {
				// Prefix match only, so "sized_" leaves out the "limited" files written into the
				// same folder.
				return files.filter(f -> f.getFileName().toString().startsWith(path)).count();
			}
		}
	}

	/**
	 * Builds 40 letters from the seeded generator, so sizes and chunk counts repeat from run to
	 * run.
	 */
	private static Object[] row(Random random, int i) {
		StringBuilder text = new StringBuilder();
		for (int c = 0; c < 40; c++) {
			text.append((char) ('a' + random.nextInt(26)));
		}
		return new Object[] {i, text.toString()};
	}

	private static void export(MultiZipWriter writer, String entry, int rows) throws Exception {
		// The fixed seed means every call writes the same text sequence, so big.csv and small.csv
		// begin with identical rows.
		Random random = new Random(7);
		// The calls follow the order the reader mirrors: entry, header, column types, rows, then
		// closeEntry.
		writer.putNextEntry(new ZipEntry(entry));
		writer.writeHeaderRow(new String[] {"ID", "TEXT"});
		writer.setColumnDataTypes(TYPES);
		for (int i = 0; i < rows; i++) {
			writer.writeDataRow(row(random, i));
		}
		writer.closeEntry();
	}

	@Test
	public void chunkedExportAndImport() throws Exception {
		FolderLocation location = new FolderLocation(tmp.getRoot().toPath());
		// The writer may use at most 10 chunks and closes a chunk once it reaches 20000 bytes.
		MultiZipWriter writer = new MultiZipWriter("export", location, 10, 20000L);
		export(writer, "big.csv", 5000);
		export(writer, "small.csv", 10);
		writer.close();
		long chunks = location.getFileCount("export_");
		// Even compressed, 5000 rows of an id plus 40 random letters fill 20000 bytes several
		// times, so at least three chunks appear while staying within the limit of 10.
		assertTrue(chunks >= 3);

		Map<String, Integer> rowsPerEntry = new LinkedHashMap<>();
		MultiZipReader reader = new MultiZipReader("export", location, 10);
		// getNextEntry returns null only after the last chunk is read, so entries from every chunk
		// pass through this loop.
		for (ZipEntry entry; (entry = reader.getNextEntry()) != null;) {
			reader.readHeaderRow();
			reader.setColumnDataTypes(TYPES);
			for (Object[] row; (row = reader.readDataRow()) != null;) {
				int seen = rowsPerEntry.getOrDefault(entry.getName(), 0);
				// Rows are counted per entry name, so ids must arrive as 0, 1, 2 and so on with no
				// gap or repeat, even where an entry spans chunks; row[0] compares as a boxed
				// Integer.
				assertEquals(seen, row[0]);
				rowsPerEntry.put(entry.getName(), seen + 1);
			}
		}
		reader.close();
		assertEquals(Integer.valueOf(5000), rowsPerEntry.get("big.csv"));
		assertEquals(Integer.valueOf(10), rowsPerEntry.get("small.csv"));
	}

	@Test
	public void chunkSizeAndChunkLimits() throws Exception {
		FolderLocation location = new FolderLocation(tmp.getRoot().toPath());
		// This writer uses a 4000-byte threshold with room for 100 chunks.
		MultiZipWriter writer = new MultiZipWriter("sized", location, 100, 4000L);
		export(writer, "rows.csv", 2000);
		writer.close();
		long chunks = location.getFileCount("sized_");
		// 2000 rows need well over 8000 bytes, so more than two chunks are written.
		assertTrue(chunks > 2);
		long total = 0;
		for (int i = 1; i <= chunks; i++) { // a chunk closes once the size counted reaches 4000 bytes
			long size = Files.size(tmp.getRoot().toPath().resolve("sized_" + i + ".zip"));
			// Every chunk except the last must hold at least 4000 bytes. The threshold is checked
			// after data is written, so it sets a minimum size, not a cap.
			assertTrue(i + ": " + size, i == chunks || size >= 4000);
			total += size;
		}
		assertEquals(total, (long) writer.getCurrentSize()); // the closed chunks, zip directories included

		// The same 2000 rows need more than two chunks, as shown above, so export throws partway
		// through.
		MultiZipWriter limited = new MultiZipWriter("limited", location, 2, 4000L);
		assertThrows(MultiZipBatchLimitException.class, () -> export(limited, "rows.csv", 2000));
		MultiZipReader reader = new MultiZipReader("sized", location, 2);
		// Reading the sized files with a limit of 2 throws once the reader reaches the third
		// chunk.
		assertThrows(MultiZipBatchLimitException.class, () -> {
			while (reader.getNextEntry() != null) {
				reader.readHeaderRow();
				reader.setColumnDataTypes(TYPES);
				while (reader.readDataRow() != null) {
				}
			}
		});
		// A threshold of 2,000,000,000 bytes is refused when the writer is built.
		assertThrows(IllegalArgumentException.class, () -> new MultiZipWriter("x", location, 2, 2_000_000_000L));
	}
}
