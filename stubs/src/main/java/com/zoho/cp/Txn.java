/*
 * Stand-in for the host connection pool's transaction type (com.zoho.cp.Txn).
 */
package com.zoho.cp;

import javax.transaction.Transaction;

public interface Txn extends Transaction {
    long getTxnId();
}
