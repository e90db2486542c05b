/*
 * ZCLSQLException.handleException returns this type when a connection request fails because the
 * transaction is already marked for rollback.
 */
package com.zoho.commons.exception.sql;

public class TxnTimeoutException extends ZCLSQLException {

  public TxnTimeoutException(String message) {
    super(message);
  }

  public TxnTimeoutException(String message, Throwable e) {
    super(message, e);
  }

  public TxnTimeoutException(Throwable e) {
    super(e);
  }

}
