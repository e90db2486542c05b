/*
 * Default advice for monitored application methods. Entry opens a MethodTracker frame named after
 * the declaring class and method. Exit closes the frame, and notifies CacheMonitor first when
 * cache tracking is enabled. Both halves act only for monitored requests.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.commons.methodmonitor.client.tracker.methodtracker.CacheMonitor;
import com.zoho.commons.methodmonitor.client.tracker.methodtracker.MethodTracker;
import com.zoho.duk.instrument.bytebuddy.methodmonitor.util.MethodMonitorConfigurationUtil;

import net.bytebuddy.asm.Advice;

/**
 * ByteBuddy Advice for tracking normal methods.
 */
public class NormalMethodTrackingAdvice
{
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@net.bytebuddy.asm.Advice.Origin("#m") String methodName, @net.bytebuddy.asm.Advice.Origin Class<?> clazz)
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            // Class.getPackage() can return null, so an empty package name is used. getSimpleName
            // is empty for anonymous classes.
            String packageName = clazz.getPackage() != null ? clazz.getPackage().getName() : "";
            String className = clazz.getSimpleName();
            MethodTracker.getInstance().preExecution(new MethodDetailsWrapper(packageName, className, methodName));
        }
    }

    /**
     * onThrowable keeps the frame balanced when the method throws. suppress keeps advice failures
     * from reaching the caller.
     */
    @net.bytebuddy.asm.Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit()
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            // With cache tracking on, CacheMonitor receives a postExecution for every tracked
            // method exit, not only for cache get and put.
            if (MethodMonitorConfigurationUtil.isCacheTrackingEnabled())
            {
                CacheMonitor.getInstance().postExecution();
            }
            MethodTracker.getInstance().postExecution();
        }
    }
}
