/*
 * Builds a per-thread call tree of call counts and durations, kept in the thread-local
 * MonitoringConfigurations, without the allocation figures MemoryMonitor records. Each
 * preExecution push is matched by a postExecution pop that sets the duration and links the node
 * under its caller. endOfRequest and endOfSchedule close the top node and set the response time.
 * Once the stack is empty they publish through MMThreadPoolExecutor and clear the thread-local.
 */
package com.zoho.commons.methodmonitor.client.tracker.methodtracker;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.MMThreadPoolExecutor;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.commons.methodmonitor.req.handler.MethodMonitorZUIDConstructor;
import com.zoho.scheduler.ScheduleJob;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;

public class MethodMonitor extends MethodTracker {
	@Override
	public void preExecution(MethodDetailsWrapper methodObj) {
		Long startTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
		
		// Inside a tracked tree, every call becomes a child of the top node; an existing child for
		// the same method is reused, so repeat calls only raise its count.
		if (!stack.isEmpty()) {
			InvocationMetrics parentMetrics = stack.peek();
			InvocationMetrics currentNode = parentMetrics.getChildmethodMetrics(methodObj);
			if (currentNode != null) {
				currentNode.incrementCallCount();
			}
			else {
				currentNode = new InvocationMetrics(parentMetrics);
				currentNode.setMethodObj(methodObj);
			}
			currentNode.setStartTime(startTime);
			stack.push(currentNode);
		}
		else {
			List<String> classList = monitoringConfigurations.getClassList();
			List<String> packageList = monitoringConfigurations.getPackageList();
			// At top level only root methods start a tree; a non-root call pushes nothing, and its
			// postExecution then sees an empty stack.
			if (isRootClass(classList, packageList, methodObj)) {
				HashMap<MethodDetailsWrapper, InvocationMetrics> compareTreeMap = monitoringConfigurations.getRootNodeMap();
				InvocationMetrics rootNode = compareTreeMap.get(methodObj);
				if (rootNode != null) {
					rootNode.incrementCallCount();
				}
				else {
					rootNode = new InvocationMetrics(null);
					rootNode.setMethodObj(methodObj);
					compareTreeMap.put(methodObj, rootNode);
				}
				rootNode.setStartTime(startTime);
				stack.push(rootNode);
			}
		}
	}

	@Override
	public void postExecution() {
		long endTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
		InvocationMetrics node = null;
		long callDuration = 0;
		// The stack is empty when the matching preExecution pushed nothing, which leaves node
		// null; the second check below is then also false, so the null node is never dereferenced.
		if (!stack.isEmpty()) {
			node = stack.pop();
			callDuration = endTime - node.getStartTime();
			node.setCallDuration(callDuration);
		}
		// A node built in preExecution becomes reachable from its caller only here.
		if (!stack.isEmpty()) {
			InvocationMetrics parent = stack.peek();
			parent.putChildmethodMetrics(node.getMethodObj(), node);
		}
	}

	@Override
	public void endOfRequest(HttpServletRequest request) {
		long endTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		String reqUri = request.getRequestURI();
		long zuid = MethodMonitorZUIDConstructor.getInstance().getZUID(request);
		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
		// -1 marks that nothing was popped; in that case the stored response time is taken as a
		// start timestamp and subtracted from endTime.
		long callDuration = -1;
		if (!stack.isEmpty()) {
			InvocationMetrics node = stack.pop();
			callDuration = endTime - node.getStartTime();
			node.setCallDuration(callDuration);
			node.postInvocationCacheOperations();
		}
		monitoringConfigurations.setResponseTime(callDuration > -1 ? callDuration : endTime - monitoringConfigurations.getResponseTime());
		// While nodes remain on the stack, nothing is published and the thread-local survives.
		if (stack.isEmpty()) {
			// A null URI skips publishing, but the thread-local is still cleared.
			if(reqUri != null) {
				MMThreadPoolExecutor.scheduleExecution(reqUri, zuid);
			}
			clearThreadLocal(monitoringConfigurations);
		}
	}

	@Override
	public void endOfSchedule(ScheduleJob scheduleJob, long zuId) {
		long endTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		HashMap<MethodDetailsWrapper, InvocationMetrics> rootNodeMap = monitoringConfigurations.getRootNodeMap();
		// The kept entries are copied into a new map because removing keys from a HashMap while
		// iterating its key set throws ConcurrentModificationException.
		HashMap<MethodDetailsWrapper, InvocationMetrics> newRootNodeMap = new HashMap<MethodDetailsWrapper, InvocationMetrics>();
		// leave out root nodes recorded for the data change holder and the task engine logs listener
		for (MethodDetailsWrapper methodDetailsWrapper : rootNodeMap.keySet()) {
			if ((methodDetailsWrapper.getPackageName().equals("com.zoho.creator.datachangetracker") && methodDetailsWrapper.getClassName().equals("DataChangeHolder")) || (methodDetailsWrapper.getPackageName().equals("com.zoho.creator.logging.listener") && methodDetailsWrapper.getClassName().equals("CreatorTaskEngineLogsListener")))
					continue;
			newRootNodeMap.put(methodDetailsWrapper, rootNodeMap.get(methodDetailsWrapper));
		}
		monitoringConfigurations.setRootNodeMap(newRootNodeMap);
		// For example, class Cleanup with job ID 42 gives the name Cleanup_42.
		String scheduleName = scheduleJob.getClassName().concat("_").concat(scheduleJob.getJobID().toString());
		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
		long callDuration = -1;
		if (!stack.isEmpty()) {
			InvocationMetrics node = stack.pop();
			callDuration = endTime - node.getStartTime();
			node.setCallDuration(callDuration);
			node.postInvocationCacheOperations();
		}
		monitoringConfigurations.setResponseTime(callDuration > -1 ? callDuration : endTime - monitoringConfigurations.getResponseTime());
		if (stack.isEmpty()) {
			if(scheduleJob.getClassName() != null) {
			// The zuId is passed through as given; the schedule listener passes -1.
			MMThreadPoolExecutor.scheduleExecution(scheduleName, zuId);
			}
			clearThreadLocal(monitoringConfigurations);
		}

	}
}
