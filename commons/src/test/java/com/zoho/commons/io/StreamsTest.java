/*
 * Tests the stream wrappers from IOUtils: size-limited input and output, byte-counting streams and
 * tracked streams copied with IOUtils.copy. A temporary app.home turns on the setting that makes
 * ResourceTracker.checkForLeak throw, so a tracked stream left open fails the check. The
 * size-limit cases include a stream exactly at the limit and one just over it. They also cover
 * short and long streams read into large buffers and byte-wise reads, and limits refused at wrap
 * time.
 */
package com.zoho.commons.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zoho.commons.exception.ResourceLeakException;
import com.zoho.commons.exception.SizeLimitExceededException;
import com.zoho.commons.util.ResourceTracker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Size-limited, counting and leak-tracked streams, and stream copy. The leak check of the first
 * test must run before the second leaves its refused streams registered with the tracker.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StreamsTest {

	/**
	 * The folder lives for the whole class, so app.home stays valid for both tests.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void zclConfig() throws Exception {
		File conf = home.newFolder("conf", "ZCL");
		// Writing conf/ZCL/zcl-config.properties with this flag makes a leak check throw instead
		// of passing quietly.
		Files.write(new File(conf, "zcl-config.properties").toPath(), "throwResourceLeakException=true\n".getBytes());
		System.setProperty("app.home", home.getRoot().getPath());
	}

	private static byte[] bytes(int n) {
		// Byte i holds i cut to 8 bits, so contents are easy to compare and repeat every 256
		// bytes.
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) i;
		}
		return b;
	}

	@Test
	public void limitedCountingTrackedStreamsAndCopy() throws Exception {
		// A stream of exactly 100 bytes passes a limit of 100.
		try (InputStream in = IOUtils.wrapSizeLimitedStream(new ByteArrayInputStream(bytes(100)), 100)) {
			assertArrayEquals(bytes(100), in.readAllBytes());
		}
		try (InputStream in = IOUtils.wrapSizeLimitedStream(new ByteArrayInputStream(bytes(101)), 100)) {
			// One byte over the limit fails the read, and the message names the limit.
			assertEquals("ReadLimit 100 Exceeded", assertThrows(SizeLimitExceededException.class, in::readAllBytes).getMessage());
		}
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		try (OutputStream out = IOUtils.wrapSizeLimitedStream(sink, 100)) {
			out.write(bytes(60));
			out.write(bytes(40), 0, 40);
			// 60 + 40 bytes reach the limit, so the 101st byte is refused.
			assertEquals("WriteLimit 100 Exceeded", assertThrows(SizeLimitExceededException.class, () -> out.write(1)).getMessage());
		}
		// The sink still holds the 100 bytes accepted before the refusal.
		assertEquals(100, sink.size());

		try (CountingInputStream in = IOUtils.wrapCountingStream(new ByteArrayInputStream(bytes(70)));
				CountingOutputStream out = IOUtils.wrapCountingStream(new ByteArrayOutputStream())) {
			in.read();
			in.read(new byte[9]);
			in.read(new byte[100], 5, 50);
			// Single read 1, array read 9 and ranged read 50 add up to 60 bytes counted.
			assertEquals(60, in.getCount());
			out.write(1);
			out.write(bytes(9));
			out.write(bytes(100), 5, 50);
			assertEquals(60, out.getCount());
		}

		ByteArrayOutputStream target = new ByteArrayOutputStream();
		// This stream is deliberately kept outside try-with-resources so it is still open at the
		// first leak check.
		InputStream leaked = IOUtils.wrap(new ByteArrayInputStream(bytes(20000)));
		try (OutputStream out = IOUtils.wrap(target)) {
			// The copy returns the number of bytes moved, 20000.
			assertEquals(20000L, IOUtils.copy(leaked, out));
		}
		assertArrayEquals(bytes(20000), target.toByteArray());
		// The input stream is still open, so the tracker reports a leak.
		assertThrows(ResourceLeakException.class, ResourceTracker::checkForLeak);
		leaked.close();
		// After closing it, nothing tracked is left open and the check passes.
		ResourceTracker.checkForLeak();
	}

	@Test
	public void limitsCountEachByteOnceAndLargeBuffersReadShortStreams() throws Exception {
		try (InputStream in = IOUtils.wrapSizeLimitedStream(new ByteArrayInputStream(bytes(60)), 100);
				InputStream small = IOUtils.wrapSizeLimitedStream(new ByteArrayInputStream(bytes(10)), 100);
				InputStream big = IOUtils.wrapSizeLimitedStream(new ByteArrayInputStream(bytes(20000)), 100);
				InputStream bytewise = IOUtils.wrapSizeLimitedStream(new ByteArrayInputStream(bytes(100)), 100)) {
			assertEquals(60, in.read(new byte[60]));
			// A 60-byte stream under the limit of 100 ends with -1 and no error.
			assertEquals(-1, in.read(new byte[60]));
			// A 16384-byte buffer on a 10-byte stream returns only the 10 bytes, with no limit
			// error.
			assertEquals(10, small.read(new byte[16384]));
			assertEquals(-1, small.read(new byte[16384], 0, 16384));
			// A 20000-byte stream read into a 16384-byte buffer goes past the limit of 100 and
			// fails.
			assertThrows(SizeLimitExceededException.class, () -> big.read(new byte[16384]));
			for (int i = 0; i < 100; i++) {
				// Single-byte reads count each byte once, so all 100 bytes pass the limit of 100.
				assertEquals(i, bytewise.read());
			}
			assertEquals(-1, bytewise.read());
		}
		ResourceTracker.checkForLeak();
		// A limit of 0 is refused when the stream is wrapped.
		assertThrows(IllegalArgumentException.class, () -> IOUtils.wrapSizeLimitedStream(new ByteArrayInputStream(bytes(1)), 0));
		// Wrapping an output stream with a limit of 1 is refused as well.
		assertThrows(IllegalArgumentException.class, () -> IOUtils.wrapSizeLimitedStream(new ByteArrayOutputStream(), 1));
	}
}
