/*
 * Exit-only advice on TxMgr.resume that passes the resumed transaction to TransactionMonitor for
 * monitored requests.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.tracker.transactiontracker.TransactionMonitor;

import javax.transaction.Transaction;

import net.bytebuddy.asm.Advice;

/**
 * ByteBuddy Advice for TxMgr.resume() method.
 */
public class TxnResumeAdvice
{
    /**
     * Without onThrowable, ByteBuddy skips this advice when resume throws, so only successful
     * resumes are reported.
     */
    @Advice.OnMethodExit(suppress = Throwable.class)
    public static void onExit(@Advice.Argument(0) Transaction suspendedTxn)
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            TransactionMonitor.getInstance().onResumeExecution(suspendedTxn);
        }
    }
}
