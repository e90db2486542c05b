/*
 * Passes a message, a cause, or both to ZCLException; Relation.add throws it undeclared, so it is
 * unchecked.
 */
package com.zoho.commons.exception;

public class DataProcessRuntimeException extends ZCLException {

	public DataProcessRuntimeException(String errorMsg) {
		super(errorMsg);
	}

	public DataProcessRuntimeException(Throwable cause) {
		super(cause);
	}

	public DataProcessRuntimeException(String errorMsg, Throwable cause) {
		super(errorMsg, cause);
	}
	
}
