/*
 * Adds no state of its own: the message and cause go unchanged to ZCLSQLException.
 */
package com.zoho.commons.exception.sql;

/**
 * getException maps SQL errors with code -9999 and "maximum statement execution time exceeded" to
 * this type.
 */
public class QueryTimeoutException extends ZCLSQLException {

  public QueryTimeoutException(String message, Throwable e) {
    super(message, e);
  }

}
