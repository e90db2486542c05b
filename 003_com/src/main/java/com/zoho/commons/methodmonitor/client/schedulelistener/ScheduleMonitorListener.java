/*
 * Hooks scheduled jobs into method monitoring: start prepares the thread's tracker state when
 * method or query tracking is enabled, and complete hands the finished job to one monitor, which
 * closes it out and submits its data.
 */
package com.zoho.commons.methodmonitor.client.schedulelistener;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.tracker.methodtracker.MethodMonitor;
import com.zoho.commons.methodmonitor.client.tracker.querytracker.QueryMonitor;
import com.zoho.duk.instrument.bytebuddy.methodmonitor.util.MethodMonitorConfigurationUtil;
import com.zoho.scheduler.ScheduleJob;
import com.zoho.scheduler.ScheduleListener;

public class ScheduleMonitorListener implements ScheduleListener {

	@Override
	public void start(ScheduleJob job) {
		// Either flag is enough here, because complete may route the job to the query monitor
		// alone.
		if(MethodMonitorConfigurationUtil.isMethodTrackingEnabled() || MethodMonitorConfigurationUtil.isQueryTrackingEnabled()) {
			MMThreadLocal.loadTrackerInstances();
			MMThreadLocal.setProperties(job);
		}
	}

	@Override
	public void complete(ScheduleJob job) {
		// When both kinds of tracking are enabled, method tracking takes precedence, so the query
		// monitor runs only when method tracking is off; -1 is passed as the zuid.
		if(MethodMonitorConfigurationUtil.isMethodTrackingEnabled()) {
			MethodMonitor.getInstance().endOfSchedule(job, -1);
		} else if(MethodMonitorConfigurationUtil.isQueryTrackingEnabled()){
			QueryMonitor.getInstance().endOfSchedule(job, -1);
		}
	}

}
