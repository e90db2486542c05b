/*
 * Entry-only advice on TxMgr.begin, used with query tracking, that records a BEGIN state for the
 * transaction manager in TransactionMonitor for monitored requests.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.dataholder.TransactionState;
import com.zoho.commons.methodmonitor.client.tracker.transactiontracker.TransactionMonitor;
import com.zoho.cp.TxMgr;

import net.bytebuddy.asm.Advice;

/**
 * ByteBuddy Advice for TxMgr.begin() method.
 */
public class TxnBeginAdvice
{
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@Advice.This TxMgr txMgr)
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            // Recorded before begin runs, so the state is reported even if begin then fails.
            TransactionMonitor.getInstance().onTransaction(TransactionState.TxnStates.BEGIN, txMgr);
        }
    }
}
