/*
 * Checked exception holding only a message, which callers must declare or catch.
 */
package com.zoho.commons.io.ex;

public class DataValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataValidationException(String message) {
		super(message);
	}
}
