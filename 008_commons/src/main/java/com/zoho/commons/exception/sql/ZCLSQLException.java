/*
 * Checked base exception for database failures, with subclasses that name specific causes.
 * handleException maps any Throwable onto this hierarchy, first by type and then by message text.
 * Callers can then catch one checked type and still tell batch, timeout and pool-exhaustion errors
 * apart.
 */
package com.zoho.commons.exception.sql;

import com.adventnet.ds.query.QueryConstructionException;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class ZCLSQLException extends Exception {

  public ZCLSQLException(String message) {
    super(message);
  }

  public ZCLSQLException(String message, Throwable e) {
    super(message, e);
  }

  public ZCLSQLException(Throwable e) {
    super(e);
  }

  /**
   * Never returns null. A RuntimeException is rethrown unchanged rather than wrapped, and an
   * existing ZCLSQLException passes through as the same instance.
   */
  public static ZCLSQLException handleException(Throwable e) {
    if (e instanceof SQLException) {
      // The batch check must come first: java.sql.BatchUpdateException is itself a SQLException
      // and would otherwise fall through to the generic branch.
      if (e instanceof java.sql.BatchUpdateException) {
        return new BatchUpdateException((java.sql.BatchUpdateException) e);
      }
      else if (StringUtils.isNotBlank(e.getMessage())) {
        if (e.getMessage().
           contains("cannot getConnection when the Txn Status is STATUS_MARKED_ROLLBACK. Increase the transaction timeout.")) {
          return new TxnTimeoutException(e);
        }

        else if (e.getMessage().contains("No ManagedConnections available within configured blocking timeout:")) {
          return new DBConnectionExhaustedException(e);
        }
      }

      // Reached when no message phrase above matched; any SQLException still unmatched after this
      // check becomes a plain ZCLSQLException.
      if (((SQLException) e).getErrorCode() == -9999 && e.getMessage()
              .contains("maximum statement execution time exceeded")) {
        return new QueryTimeoutException(e);
      }

      return new ZCLSQLException(e);
    }
    else if (e instanceof QueryConstructionException) {
      return new ZCLSQLException(e);
    }
    else if (e instanceof ZCLSQLException) {
      return (ZCLSQLException) e;
    }
    else if (e instanceof RuntimeException) {
      throw (RuntimeException) e;
    }
    else {
      return new ZCLSQLException(e);
    }
  }
}
