/*
 * Static helpers that copy streams and wrap them in size-limiting, counting or tracking wrappers.
 * They also convert java.sql dates and times to and from the StreamConstants patterns that the CSV
 * classes use.
 */
package com.zoho.commons.io;

import com.zoho.internal.commons.io.CountingInputStreamImpl;
import com.zoho.internal.commons.io.CountingOutputStreamImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;

public class IOUtils {

	private IOUtils() {}

	public static long copy(InputStream in, OutputStream out) throws IOException {
		// Copies until the input ends through an 8192-byte buffer and returns the byte count as a
		// long, so streams over 2 GB are counted correctly.
		byte[] buf = new byte[8192];
		return org.apache.commons.io.IOUtils.copyLarge(in, out, buf);
	}

	public static <K extends InputStream> InputStream wrapSizeLimitedStream(K inputStream, int limitBytes) {
		return new ZCLSizeLimitedInputStream(inputStream, limitBytes);
	}

	public static <K extends OutputStream> OutputStream wrapSizeLimitedStream(K outputStream, int limitBytes) {
		return new ZCLSizeLimitedOutputStream(outputStream, limitBytes);
	}

	public static <K extends InputStream> CountingInputStream wrapCountingStream(K inputStream) {
		return new CountingInputStreamImpl(inputStream);
	}

	public static <K extends OutputStream> CountingOutputStream wrapCountingStream(K outputStream) {
		return new CountingOutputStreamImpl(outputStream);
	}

	public static <K extends InputStream> InputStream wrap(K inputStream) {
		return new ZCLInputStream(inputStream);
	}

	public static <K extends OutputStream> OutputStream wrap(K outputStream) {
		return new ZCLOutputStream(outputStream);
	}

	public static Date getSqlDate(String date) {
		// Parses the yyyy-MM-dd pattern, and text that does not match throws
		// DateTimeParseException.
		return Date.valueOf(LocalDate.parse(date, StreamConstants.DATE_FORMAT));
	}

	public static Time getSqlTime(String time) {
		// Parses 24-hour HH:mm:ss text, so "09:05:30" becomes a Time of nine hours, five minutes
		// and thirty seconds.
		return Time.valueOf(LocalTime.parse(time, StreamConstants.TIME_FORMAT));
	}

	public static String getStringDate(Date date) {
		return StreamConstants.DATE_FORMAT.format(date.toLocalDate());
	}

	public static String getStringTime(Time time) {
		return StreamConstants.TIME_FORMAT.format(time.toLocalTime());
	}

}
