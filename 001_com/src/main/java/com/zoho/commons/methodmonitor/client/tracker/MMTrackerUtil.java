package com.zoho.commons.methodmonitor.client.tracker;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;

import java.util.Stack;

public class MMTrackerUtil {

	/**
	 * Returns null when the stack holds fewer than two frames, even if the skip flag is unset.
	 * With the flag set, the top frame is passed over and the one beneath it is returned.
	 */
	public static InvocationMetrics skipDataModificationTrackerInterceptor(MonitoringConfigurations monitoringConfigurations) {
		Stack<InvocationMetrics> callStack = monitoringConfigurations.getCallStack();
		if(callStack.size() >= 2) {
			InvocationMetrics topObject = callStack.peek();
			if(MMThreadLocal.SKIPDATAMODIFICATIONINTERCEPTOR.get()) {
				return callStack.get(callStack.size() - 2);
			}
			return topObject;
		}
		return null;
	}
	
	public static MethodDetailsWrapper dataModificationTrackerInterceptorCheck(MonitoringConfigurations monitoringConfigurations) {
		InvocationMetrics topObject = skipDataModificationTrackerInterceptor(monitoringConfigurations);
		// Returns null whenever the stack is too shallow to pick a frame.
		return topObject != null ? topObject.getMethodObj() : null;
	}
}
