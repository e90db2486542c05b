/*
 * Shared constants for the CSV and zip code: CSV delimiters, null sentinels, date and time
 * patterns, and a chunk size.
 */
package com.zoho.commons.io;

import java.time.format.DateTimeFormatter;

public class StreamConstants {

	public static final String FILE_EXTENSION_ZIP_WITH_DOT = ".zip";
	public static final char CSV_SEPARATOR = ',';
	public static final char CSV_QUOTE_CHARACTER = '"';
	public static final char CSV_ESCAPE_CHARACTER = '\\';
	public static final String UNDERSCORE = "_";
	/**
	 * Built at class load as a one-character control string, distinct from
	 * NULL_VALUE_FOR_NON_STRING, so CSVReaderAdvanced maps it to null for every column type.
	 */
	public static final String NULL_VALUE_FOR_STRING = getNullValueForString();
	public static final String NULL_VALUE_FOR_NON_STRING = "";
	public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
	/**
	 * Evaluates to 1,000,000,000, and the L suffix makes the product a long.
	 */
	public static final Long MULTI_ZIP_MAX_CHUNK_SIZE = (1000 * 1000 * 1000L);

	private static String getNullValueForString() {
		int i = 14; // ASCII SHIFT OUT DEC
		char c = (char) i;
		StringBuilder sb = new StringBuilder();
		sb.append(c);
		return sb.toString();
	}

}
