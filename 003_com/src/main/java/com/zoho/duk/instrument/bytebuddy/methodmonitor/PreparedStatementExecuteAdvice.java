/*
 * Advice for execute-prefixed methods of the wrapped prepared statement. It hands the stored SQL
 * to QueryMonitor before the call and closes that query afterwards, even if execution throws.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.tracker.querytracker.QueryMonitor;

import net.bytebuddy.asm.Advice;

/**
 * ByteBuddy Advice for PreparedStatement execute methods
 */
public class PreparedStatementExecuteAdvice
{
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@net.bytebuddy.asm.Advice.FieldValue("query") String query)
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
