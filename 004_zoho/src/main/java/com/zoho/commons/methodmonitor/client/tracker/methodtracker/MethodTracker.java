/*
 * Holds the one process-wide tracker and defines the four hooks each tracker implements.
 * createInstance chooses MemoryMonitor when memory tracking is enabled and MethodMonitor
 * otherwise. Subclasses share clearThreadLocal, which drops per-thread state after publishing, and
 * isRootClass, which decides where a call tree may start.
 */
package com.zoho.commons.methodmonitor.client.tracker.methodtracker;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;
import com.zoho.duk.instrument.bytebuddy.methodmonitor.util.MethodMonitorConfigurationUtil;
import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.QueryConsumer;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.scheduler.ScheduleJob;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public abstract class MethodTracker implements Singleton{
	 private static final SingletonEncapsulate<MethodTracker> METHOD_TRACKER_INSTANCE = SingletonEncapsulate.newInstance();   
 	 public abstract void preExecution(MethodDetailsWrapper methodObj);
	 public abstract void postExecution();
	 public abstract void endOfRequest(HttpServletRequest request);
	 public abstract void endOfSchedule(ScheduleJob scheduleJob, long zuId);
	
	public static MethodTracker getInstance() {
		return METHOD_TRACKER_INSTANCE.getIfInitialized();
	}
	public static void createInstance() {
		METHOD_TRACKER_INSTANCE.initialize(MethodMonitorConfigurationUtil.isMemoryTrackingEnabled() ? new MemoryMonitor() : new MethodMonitor());
	}

	/**
	 * Releases the configuration's byte buffer, then removes the thread-local so this thread no
	 * longer holds this run's state.
	 */
	protected static void clearThreadLocal(MonitoringConfigurations monitoringConfigurations) {
		QueryConsumer.removeByteBuffer(monitoringConfigurations);
		MMThreadLocal.MONITORINGCONFIGURATIONS.remove();
	}
	// a method is a root when no filters are configured, its package matches a configured package, or its fully qualified class is listed
	protected boolean isRootClass(List<String> classList, List<String> packageList, MethodDetailsWrapper currentMethod) {
		
		// This is the package length plus one for the dot. For package a.b, class Foo and listed
		// name a.b.Foo, pkgLength is 4; 7 minus 4 is 3, the length of Foo, and Foo is found at
		// offset 4, so it matches. Listed packages match by prefix, so a.b also covers a.b.c.
		int pkgLength = currentMethod.getPackageName().length()+1;
		return (classList.isEmpty() && packageList.isEmpty()) || (!packageList.isEmpty() && packageList.stream().anyMatch(currentMethod.getPackageName()::startsWith)) || classList.stream().anyMatch(cname -> cname.startsWith(currentMethod.getPackageName()) && ((cname.length() - pkgLength) == currentMethod.getClassName().length()) && cname.startsWith(currentMethod.getClassName(), pkgLength));
	}
}
