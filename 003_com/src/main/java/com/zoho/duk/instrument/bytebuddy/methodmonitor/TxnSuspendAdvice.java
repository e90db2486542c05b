/*
 * ByteBuddy entry advice on TxMgr that, for monitored requests, hands the current transaction to
 * TransactionMonitor before the instrumented method runs.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.tracker.transactiontracker.TransactionMonitor;
import com.zoho.cp.TxMgr;

import javax.transaction.SystemException;
import javax.transaction.Transaction;

import net.bytebuddy.asm.Advice;

public class TxnSuspendAdvice {

    /**
     * suppress swallows the declared SystemException and anything else thrown here, so the
     * instrumented call proceeds regardless.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@Advice.This TxMgr txMgr) throws SystemException {
        if (MMThreadLocal.isMonitorRequest()) {
            Transaction transaction = txMgr.getTransaction();
            // A null transaction is skipped and nothing is reported.
            if (transaction != null) {
                TransactionMonitor.getInstance().onSuspendExecution(transaction);
            }
        }
    }
}
