/*
 * Request-level advice on SecurityFilter.doFilter for method tracking. Entry prepares the
 * thread-local tracker state from the request and, for monitored requests, opens the outermost
 * MethodTracker frame. Exit hands the request to endOfRequest, which runs even when doFilter
 * throws.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.commons.methodmonitor.client.tracker.methodtracker.MethodTracker;

import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import net.bytebuddy.asm.Advice;

/**
 * Advice class for instrumenting SecurityFilter for method tracking.
 */
public class SecurityFilterMethodTrackingAdvice
{
    public static final Logger LOGGER = Logger.getLogger(SecurityFilterMethodTrackingAdvice.class.getName());

    @net.bytebuddy.asm.Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@net.bytebuddy.asm.Advice.Argument(0) ServletRequest request, @net.bytebuddy.asm.Advice.Origin("#t") String className, @net.bytebuddy.asm.Advice.Origin("#m") String methodName)
    {
        // This setup runs on every doFilter call, before and regardless of the isMonitorRequest
        // check below.
        MMThreadLocal.loadTrackerInstances();
        // A request that is not an HttpServletRequest throws ClassCastException here. suppress
        // swallows it, so the rest of the entry advice is skipped but the filter still runs.
        MMThreadLocal.setProperties((HttpServletRequest) request);
        
        // Check if monitor tracking should be performed
        if (MMThreadLocal.isMonitorRequest())
        {
            // The #t name is fully qualified, so splitting at the last dot yields the package and
            // the class name.
            String packageName = className.substring(0, className.lastIndexOf('.'));
            String simpleClassName = className.substring(className.lastIndexOf('.') + 1);
            
            MethodTracker.getInstance().preExecution(new MethodDetailsWrapper(packageName, simpleClassName, methodName));
        }
    }

    @net.bytebuddy.asm.Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit(@Advice.Argument(0) ServletRequest request)
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            // Ends the request with endOfRequest rather than postExecution, passing the same first
            // argument that onEnter used.
            MethodTracker.getInstance().endOfRequest((HttpServletRequest) request);
        }
    }
}
