/*
 * Advice woven into putToCache methods of cache classes. On entry it opens a MethodTracker frame
 * and bumps the cache-put count. On exit it closes CacheMonitor, then the frame, which is the
 * reverse of the entry order.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.commons.methodmonitor.client.tracker.methodtracker.CacheMonitor;
import com.zoho.commons.methodmonitor.client.tracker.methodtracker.MethodTracker;

import net.bytebuddy.asm.Advice;

/**
 * ByteBuddy Advice for tracking cache put operations
 */
public class CachePutMethodAdvice
{

    /**
     * Runs only for monitored requests; suppress swallows any exception thrown here, so the put
     * itself always proceeds.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@net.bytebuddy.asm.Advice.Origin("#m") String methodName, @net.bytebuddy.asm.Advice.Origin Class<?> clazz)
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            // Class.getPackage() can return null, so an empty package name is used instead.
            String packageName = clazz.getPackage() != null ? clazz.getPackage().getName() : "";
            String className = clazz.getSimpleName();
            MethodTracker.getInstance().preExecution(new MethodDetailsWrapper(packageName, className, methodName));
            CacheMonitor.getInstance().incrementCachePutCount();
        }
    }

    /**
     * onThrowable makes this run even when putToCache throws, so every preExecution from onEnter
     * gets its postExecution.
     */
    @net.bytebuddy.asm.Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit()
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            CacheMonitor.getInstance().postExecution();
            MethodTracker.getInstance().postExecution();
        }
    }
}
