/*
 * Advice for process* methods of Insights-skippable classes. It opens a MethodTracker frame built
 * from the fully qualified type name on entry and closes it on exit, including on exceptions; both
 * steps run only for monitored requests.
 */
package com.zoho.duk.instrument.bytebuddy.methodmonitor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.commons.methodmonitor.client.tracker.methodtracker.MethodTracker;

import net.bytebuddy.asm.Advice;

/**
 * ByteBuddy Advice for Persistence Interceptor methods.
 */
public class PersistenceInterceptorAdvice
{
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void onEnter(@net.bytebuddy.asm.Advice.Origin("#t") String className, @net.bytebuddy.asm.Advice.Origin("#m") String methodName)
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            // Extract package and class name
            String packageName = className.substring(0, className.lastIndexOf('.'));
            // Splits at the last dot of the #t name, so a.b.Outer$Inner gives package a.b and
            // class Outer$Inner, unlike getSimpleName, which would give Inner.
            String simpleClassName = className.substring(className.lastIndexOf('.') + 1);
            // Uses the four-argument wrapper with true, unlike the three-argument form used by the
            // other method advices.
            MethodTracker.getInstance().preExecution(new MethodDetailsWrapper(packageName, simpleClassName, methodName, true));
        }
    }

    @net.bytebuddy.asm.Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit()
    {
        if (MMThreadLocal.isMonitorRequest())
        {
            MethodTracker.getInstance().postExecution();
        }
    }
}
