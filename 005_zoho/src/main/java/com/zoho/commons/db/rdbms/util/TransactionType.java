/*
 * Transaction types. valueOf(int) matches 1-based codes by declaration order, so 1 gives _REQUIRES
 * and 4 gives _NO_SUPPORT, while 0 or 5 throws IllegalArgumentException.
 */
package com.zoho.commons.db.rdbms.util;

public enum TransactionType {
    _REQUIRES,
    _REQUIRES_NEW,
    _SUPPORTS,
    _NO_SUPPORT;

    public static TransactionType valueOf(int transactionType) {
        for (TransactionType value : TransactionType.values()) {
            if (value.ordinal() + 1 == transactionType) {
                return value;
            }
        }

        throw new IllegalArgumentException("Invalid transaction type :: " + transactionType);
    }
}
