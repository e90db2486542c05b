/*
 * Chooses the tracker for the whole process and holds the logic shared by its subclasses.
 * createInstance stores a MemoryMonitor or a MethodMonitor in a singleton holder, depending on
 * whether memory tracking is enabled, and getInstance returns it. The subclasses call isRootClass
 * to decide whether a method may start a new call tree, and clearThreadLocal to release a thread's
 * state when its run ends.
 */
package com.zoho.commons.methodmonitor.client.tracker.methodtracker;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;
import com.zoho.commons.agent.methodmonitor.MethodMonitorConfigurationUtil;
import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.QueryConsumer;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.scheduler.ScheduleJob;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public abstract class MethodTracker implements Singleton {

    private static final SingletonEncapsulate<MethodTracker> METHOD_TRACKER_INSTANCE = SingletonEncapsulate.newInstance();

    public static MethodTracker getInstance() {
        return METHOD_TRACKER_INSTANCE.getIfInitialized();
    }

    public static void createInstance() {
        // The subclass is picked once, when the instance is created, so changes to the setting
        // later on do not switch the tracker.
        METHOD_TRACKER_INSTANCE.initialize(MethodMonitorConfigurationUtil.isMemoryTrackingEnabled() ? new MemoryMonitor() : new MethodMonitor());
    }

    public abstract void preExecution(MethodDetailsWrapper methodDetailsWrapper);

    public abstract void postExecution();

    public abstract void endOfRequest(HttpServletRequest request);

    public abstract void endOfSchedule(ScheduleJob scheduleJob, String zuId);

    /**
     * The byte buffer held for this configuration is released first, and then the thread's
     * configuration is removed, so a later request on a reused thread does not see the previous
     * run's stack or maps.
     */
    protected static void clearThreadLocal(MonitoringConfigurations monitoringConfigurations) {
        QueryConsumer.removeByteBuffer(monitoringConfigurations);
        MMThreadLocal.MONITORINGCONFIGURATIONS.remove();
    }

    /**
     * A method counts as a root when both lists are empty, when its package starts with any listed
     * package (so sub-packages match too), or when some class-list entry is exactly its package
     * and class name.
     */
    protected boolean isRootClass(List<String> classList, List<String> packageList, MethodDetailsWrapper currentMethod) {

        // The extra 1 skips the separator; for example, package "a.b" gives 4, and the entry
        // "a.b.C" has length 5, which leaves 1 for the class name "C", and "C" must appear from
        // index 4.
        int pkgLength = currentMethod.getPackageName().length() + 1;

        // Condition to check class list and package list is empty
        return (classList.isEmpty() && packageList.isEmpty()) ||

                // Condition to check current Methods package is in package list
                (!packageList.isEmpty() && packageList.stream().anyMatch(currentMethod.getPackageName()::startsWith)) ||

                // Condition to check current methods package.class is in class list
                classList.stream()
                        .anyMatch(cname -> cname.startsWith(currentMethod.getPackageName())
                                && cname.length() - pkgLength == currentMethod.getClassName().length()
                                && cname.startsWith(currentMethod.getClassName(), pkgLength));
    }
}
