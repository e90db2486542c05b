/*
 * ByteBuddy advice woven into TxMgr methods that reports a ROLLBACK to TransactionMonitor on
 * entry, with the transaction manager, and marks the rollback finished on exit. Both steps run
 * only for monitored requests, and suppress keeps monitor errors away from the caller.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.dataholder.TransactionState;
import com.zoho.commons.methodmonitor.client.tracker.transactiontracker.TransactionMonitor;
import com.zoho.cp.TxMgr;

import net.bytebuddy.asm.Advice;

public class TxnRollbackAdvice {

    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@Advice.This TxMgr txMgr) {
        if (MMThreadLocal.isMonitorRequest()) {
            TransactionMonitor.getInstance().onTransaction(TransactionState.TxnStates.ROLLBACK, txMgr);
        }
    }

    /**
     * onThrowable makes this run even when the instrumented method throws, so the after-rollback
     * report still follows the entry report.
     */
    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit() {
        if (MMThreadLocal.isMonitorRequest()) {
            TransactionMonitor.getInstance().onCommitOrRollbackAfter(TransactionState.TxnStates.ROLLBACK);
        }
    }
}
