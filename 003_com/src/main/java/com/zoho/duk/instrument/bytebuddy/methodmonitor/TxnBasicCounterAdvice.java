/*
 * Entry-only advice on TxMgr.begin, used when query tracking is off, that passes the transaction
 * manager to TransactionMonitor's counter for monitored requests.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.tracker.transactiontracker.TransactionMonitor;
import com.zoho.cp.TxMgr;

import net.bytebuddy.asm.Advice;

/**
 * ByteBuddy Advice for basic transaction counting without full tracking.
 */
public class TxnBasicCounterAdvice
{
    /**
     * Has no exit advice, so the count is taken before begin runs, whether or not begin succeeds.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@Advice.This TxMgr txMgr)
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            TransactionMonitor.getInstance().transactionIncrementer(txMgr);
        }
    }
}
