/*
 * Advice for executeBatch on the wrapped statement. It reports all queued batch queries to
 * QueryMonitor as one query on entry, and closes that query on exit even if the batch fails. Both
 * steps run only for monitored requests.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.tracker.querytracker.QueryMonitor;

import java.util.LinkedList;

import net.bytebuddy.asm.Advice;

/**
 * ByteBuddy Advice for Statement executeBatch method.
 * Uses FieldValue to access batchQueries directly.
 */
public class StatementExecuteBatchAdvice
{
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@net.bytebuddy.asm.Advice.FieldValue("batchQueries") LinkedList<String> batchQueries)
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            // The list's toString joins the entries, so queued queries q1 and q2 are reported as
            // the single string [q1, q2].
            QueryMonitor.getInstance().preExecution(batchQueries.toString());
        }
    }

    @net.bytebuddy.asm.Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit()
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            QueryMonitor.getInstance().postExecution();
        }
    }
}
