/*
 * Exposes a running byte count that callers can read and set back to zero.
 */
package com.zoho.commons.io;

public interface SizedStream {

	Long getCurrentSize();

	void resetCurrentSize();

}
