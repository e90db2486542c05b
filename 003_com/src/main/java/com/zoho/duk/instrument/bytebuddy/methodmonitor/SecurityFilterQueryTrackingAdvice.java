/*
 * Wraps the filter's method: on entry it loads the thread's trackers and request properties into
 * MMThreadLocal, and on exit it lets QueryMonitor finish the request if it is monitored.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.tracker.querytracker.QueryMonitor;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import net.bytebuddy.asm.Advice;

/**
 * Advice class for instrumenting SecurityFilter for query tracking, used when method tracking is off.
 */
public class SecurityFilterQueryTrackingAdvice
{
    /**
     * suppress means an exception from this advice is dropped and the filter still runs.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@Advice.Argument(0) ServletRequest request)
    {
        MMThreadLocal.loadTrackerInstances();
        MMThreadLocal.setProperties((HttpServletRequest) request);
    }

    /**
     * onThrowable makes the exit advice run even when the filter throws.
     */
    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit(@Advice.Argument(0) ServletRequest request)
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            QueryMonitor.getInstance().endOfRequest((HttpServletRequest) request);
        }
    }
}
