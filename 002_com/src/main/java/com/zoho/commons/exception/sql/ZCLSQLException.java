/*
 * Turns any Throwable from data-access code into a checked ZCLSQLException or one of its subtypes,
 * so callers catch one type yet can still test for batch failures, transaction timeouts, exhausted
 * connection pools and statement timeouts. getException checks the cause's type and driver message
 * in a fixed order and returns the first match, with getMessage building the text from an optional
 * template. Runtime exceptions are rethrown unchanged instead of being wrapped.
 */
package com.zoho.commons.exception.sql;

import com.adventnet.ds.query.QueryConstructionException;
import com.google.common.base.Strings;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class ZCLSQLException extends Exception {
	
    public ZCLSQLException(String message) {
        super(message);
    }

    public ZCLSQLException(String message, Throwable cause) {
        super(message, cause);
    }

    public ZCLSQLException(Throwable cause) {
        super(cause);
    }
	
    public static ZCLSQLException getException(Throwable ex) {
        return getException(ex, null);
    }

    /**
     * The one-argument overload calls this with template null and an empty errorInfo, so its
     * message falls back to ex.toString().
     */
    public static ZCLSQLException getException(Throwable ex, String template, Object ...errorInfo) {
        if(ex == null) {
            throw new IllegalArgumentException("Throwable parameter cannot be null");
        }

        if(ex instanceof SQLException) {
            String errorMessage = getMessage(ex, template, errorInfo);
            // Batch failures are tested before any message text, so they keep their own type even
            // when the message would match a later pattern.
            if(ex instanceof java.sql.BatchUpdateException) {
                return new com.zoho.commons.exception.sql.BatchUpdateException(errorMessage, (java.sql.BatchUpdateException) ex);
            }
            
            // Checking Txn timeout, DB connection exhaust
            String message = ex.getMessage();
            if(StringUtils.isNotBlank(message)) {
                if(message.contains("cannot getConnection when the Txn Status is STATUS_MARKED_ROLLBACK. Increase the transaction timeout.")) {
                    return new com.zoho.commons.exception.sql.TxnTimeoutException(errorMessage, ex);
                } else if (message.contains("No ManagedConnections available within configured blocking timeout:")) {
                    return new com.zoho.commons.exception.sql.DBConnectionExhaustedException(errorMessage, ex);
                }
            }
            
            // DB level query timeout
            if(((SQLException) ex).getErrorCode() == -9999 && message != null && message.contains("maximum statement execution time exceeded")) {
                return new com.zoho.commons.exception.sql.QueryTimeoutException(errorMessage, ex);
            }
            
            return new ZCLSQLException(errorMessage, ex);
        } else if(ex instanceof QueryConstructionException) {
            return new ZCLSQLException(getMessage(ex, template, errorInfo), ex);
        } else if(ex instanceof ZCLSQLException) {
            return (ZCLSQLException)ex;
        } else {
            // Unchecked exceptions propagate as they are, while Errors are not RuntimeExceptions
            // and fall through to be wrapped.
            if(ex instanceof RuntimeException) {
                throw (RuntimeException)ex;
            }
            return new ZCLSQLException(getMessage(ex, template, errorInfo), ex);
        }
    }
    
    private static String getMessage(Throwable ex, String template, Object ...errorInfo) {
    	// Both template and errorInfo must be non-null to format; e.g. template "Insert failed for
    	// %s" with errorInfo {"T1"} yields "Insert failed for T1".
    	return ((template != null) && (errorInfo != null)) ? Strings.lenientFormat(template, errorInfo) : ex.toString();
    }
}
