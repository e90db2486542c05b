package com.zoho.commons.methodmonitor.client.tracker;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;

import java.util.Stack;

public class MMTrackerUtil {

	/**
	 * Returns the top frame, or null when the stack is empty. With the skip flag set, the top
	 * frame is passed over and the one beneath it is returned, or null when there is none.
	 */
	public static InvocationMetrics skipDataModificationTrackerInterceptor(MonitoringConfigurations monitoringConfigurations) {
		Stack<InvocationMetrics> callStack = monitoringConfigurations.getCallStack();
		if(!callStack.isEmpty()) {
			InvocationMetrics topObject = callStack.peek();
			if(MMThreadLocal.SKIPDATAMODIFICATIONINTERCEPTOR.get()) {
				return callStack.size() >= 2 ? callStack.get(callStack.size() - 2) : null;
			}
			return topObject;
		}
		return null;
	}
	
	public static MethodDetailsWrapper dataModificationTrackerInterceptorCheck(MonitoringConfigurations monitoringConfigurations) {
		InvocationMetrics topObject = skipDataModificationTrackerInterceptor(monitoringConfigurations);
		// Returns null whenever there is no frame to pick.
		return topObject != null ? topObject.getMethodObj() : null;
	}
}
