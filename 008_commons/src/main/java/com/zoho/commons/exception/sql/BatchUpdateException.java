/*
 * Typed wrapper for a JDBC batch failure, which ZCLSQLException.handleException creates before it
 * tries any message-based matching.
 */
package com.zoho.commons.exception.sql;

public class BatchUpdateException extends ZCLSQLException {

  public BatchUpdateException(String message) {
    super(message);
  }

  public BatchUpdateException(String message, java.sql.BatchUpdateException e) {
    super(message, e);
  }

  public BatchUpdateException(java.sql.BatchUpdateException e) {
    super(e);
  }

}
