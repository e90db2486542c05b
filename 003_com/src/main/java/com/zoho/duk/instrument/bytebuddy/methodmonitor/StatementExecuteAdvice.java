/*
 * Advice for execute, executeQuery and executeUpdate on the wrapped statement. It reports the SQL
 * to QueryMonitor on entry and closes it on exit, even when execution throws, for monitored
 * requests only.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.tracker.querytracker.QueryMonitor;

import net.bytebuddy.asm.Advice;

/**
 * ByteBuddy Advice for Statement execute methods
 */
public class StatementExecuteAdvice
{
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@net.bytebuddy.asm.Advice.Argument(0) String query)
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            QueryMonitor.getInstance().preExecution(query);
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
