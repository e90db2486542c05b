/*
 * Times SQL queries against the current thread's call stack. preExecution stamps a nanoTime start
 * on the nearest non-skippable method's metrics. postExecution, on the same thread, adds one to
 * that method's query count and adds the time elapsed since that stamp to its SQL time.
 */
package com.zoho.commons.methodmonitor.client.tracker.querytracker;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.tracker.MMTrackerUtil;

public class BasicQueryMonitor extends QueryMonitor
{

	@Override
	public void preExecution(String query) {
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		InvocationMetrics invocationMetrics = MMTrackerUtil.findNonSkippableMethod(monitoringConfigurations);
		// A start time is recorded only when the call stack is non-empty; the assert expects a
		// non-empty stack to always yield a metrics object.
		if(!monitoringConfigurations.getCallStack().empty()) {
			assert invocationMetrics != null;
			invocationMetrics.setBasicQueryStartTimeHolder(System.nanoTime());
		}
	}

	@Override
	public void postExecution() {
		// The end time is taken before the thread-local lookups, so lookup cost is not counted in
		// the query time.
		long endTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		InvocationMetrics invocationMetrics = MMTrackerUtil.findNonSkippableMethod(monitoringConfigurations);
		if(invocationMetrics!=null) {
			invocationMetrics.incrementQueryCount();
			invocationMetrics.updateSqlTime(endTime - invocationMetrics.getBasicQueryStartTimeHolder());
		}
	}
}
