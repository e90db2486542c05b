/*
 * Names the transaction types and maps 1-based integer codes to them through declaration order.
 */
package com.zoho.commons.db.rdbms.enums;

public enum TransactionType {
    _REQUIRES,
    _REQUIRES_NEW,
    _SUPPORTS,
    _NO_SUPPORT;
    
    public static TransactionType valueOf(int transactionType) {
        for (TransactionType value : values()) {
            // Codes are 1-based, so 1 gives _REQUIRES and 4 gives _NO_SUPPORT, while 0 or 5 falls
            // through to the exception.
            if (value.ordinal() + 1 == transactionType) {
                return value;
            }
        }
        throw new IllegalArgumentException("Invalid transaction type :: " + transactionType);
    }
}
