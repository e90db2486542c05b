/*
 * Unchecked error for a malformed IN or BETWEEN right-hand value.
 */
package com.zoho.commons.db.rdbms.criteria;

class InvalidCriteriaException extends RuntimeException {

    public InvalidCriteriaException(String message) {
        super(message);
    }
}
