/*
 * Unchecked exception that reports a criteria request whose right-hand value is invalid.
 */
package com.zoho.commons.db.rdbms.Criteria;

class InvalidCriteriaException extends RuntimeException {

    public InvalidCriteriaException(String message) {
        super(message);
    }

}
