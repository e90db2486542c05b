/*
 * Helpers shared by the trackers that read the current thread's monitoring state: one finds the
 * nearest call-stack frame whose method is not skippable, and one marks a request as live from the
 * URL group attribute of its security rule.
 */
package com.zoho.commons.methodmonitor.client.tracker;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;

import java.util.Stack;

import javax.servlet.http.HttpServletRequest;

public class MMTrackerUtil {
	
	private static final String URL_GROUP = "url_group";
	private static final String LIVE = "live";
	private static final String API = "api";
	
	public static InvocationMetrics findNonSkippableMethod(MonitoringConfigurations monitoringConfigurations) {
		
		Stack<InvocationMetrics> callStack = monitoringConfigurations.getCallStack();
		
		if (callStack.isEmpty()) {
			return null;
		}
		
		// Walks from the top of the stack downward, so the most recently pushed non-skippable
		// frame is returned; with frames [A, B] where B is skippable, B is passed over and A is
		// returned. Frames with no method object are also passed over.
		for (int i = callStack.size()-1; i >= 0; i--) {
		
			InvocationMetrics metrics = callStack.get(i);
			MethodDetailsWrapper methodObj = metrics.getMethodObj();
			
			if (methodObj != null && !methodObj.isSkippable()) {
				return metrics;
			}
		}
		
		return null;
	}
	
	public static MethodDetailsWrapper getQueryMappingMethod(MonitoringConfigurations monitoringConfigurations) {
		
		InvocationMetrics nonSkippableMethod = findNonSkippableMethod(monitoringConfigurations);
		
		return nonSkippableMethod != null ? nonSkippableMethod.getMethodObj() : null;
	}
	
	public static void setLiveRequestStatus(HttpServletRequest request, MonitoringConfigurations mmProperties) {
		
		SecurityRequestWrapper securityRequestWrapper = SecurityRequestWrapper.getInstance(request);
		
		if (securityRequestWrapper != null) {
			
			ActionRule actionRule = securityRequestWrapper.getURLActionRule();
			
			if (actionRule != null) {
				
				String urlGroup = actionRule.getCustomAttribute(URL_GROUP);
				
				// A missing wrapper, rule or attribute leaves the stored live status untouched.
				if (urlGroup != null) {

					// This is a prefix match: "live_x" or "api_v2" sets true, and any other group
					// sets false.
					mmProperties.setLiveRequestStatus(urlGroup.startsWith(LIVE) || urlGroup.startsWith(API));
				}
			}
		}
	}
}
