/*
 * Advice on TxMgr.commit that reports COMMIT with the transaction manager before the commit runs.
 * After the commit it calls onCommitOrRollbackAfter, for monitored requests only.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.dataholder.TransactionState;
import com.zoho.commons.methodmonitor.client.tracker.transactiontracker.TransactionMonitor;
import com.zoho.cp.TxMgr;

import net.bytebuddy.asm.Advice;

/**
 * ByteBuddy Advice for TxMgr.commit() method.
 */
public class TxnCommitAdvice
{
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@Advice.This TxMgr txMgr)
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            TransactionMonitor.getInstance().onTransaction(TransactionState.TxnStates.COMMIT, txMgr);
        }
    }

    /**
     * onThrowable makes the after-commit notification run even when commit throws; suppress keeps
     * monitor failures away from the caller.
     */
    @net.bytebuddy.asm.Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit()
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            TransactionMonitor.getInstance().onCommitOrRollbackAfter(TransactionState.TxnStates.COMMIT);
        }
    }
}
