/*
 * ZCLSQLException.handleException returns this type for a SQLException whose message says no
 * managed connections were free within the configured blocking timeout.
 */
package com.zoho.commons.exception.sql;

/**
 * this exception thrown when connection pool exhausted
 */
public class DBConnectionExhaustedException extends ZCLSQLException {

  public DBConnectionExhaustedException(String message) {
    super(message);
  }

  public DBConnectionExhaustedException(String message, Throwable e) {
    super(message, e);
  }

  public DBConnectionExhaustedException(Throwable e) {
    super(e);
  }

}
