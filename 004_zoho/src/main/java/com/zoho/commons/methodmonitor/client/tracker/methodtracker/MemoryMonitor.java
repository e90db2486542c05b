/*
 * Builds a per-thread call tree of durations and allocated bytes, kept in the thread-local
 * MonitoringConfigurations. preExecution pushes a node for each call onto the call stack.
 * postExecution pops it, stores its duration and the bytes the thread allocated meanwhile, and
 * links it under the caller now on top. A tree starts only at a method that passes isRootClass
 * while the stack is empty. endOfRequest and endOfSchedule close the top node and record the
 * totals, and once the stack is empty they publish and clear the thread-local.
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

public class MemoryMonitor extends MethodTracker {

	@Override
	public void preExecution(MethodDetailsWrapper methodObj) {
		Long startTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
		if (!stack.isEmpty()) {
			InvocationMetrics parentMetrics = stack.peek();
			// Repeat calls of the same method under the same parent reuse one node and bump its
			// count, so a loop calling foo ten times yields one child, not ten.
			InvocationMetrics currentNode = parentMetrics.getChildmethodMetrics(methodObj);
			if (currentNode != null) {
				currentNode.incrementCallCount();
			}
			else {
				// A new node enters the parent's child map only in postExecution, after it is
				// popped.
				currentNode = new InvocationMetrics(parentMetrics);
				currentNode.setMethodObj(methodObj);
			}
			currentNode.setStartTime(startTime);
			// This is the thread's cumulative allocated bytes at entry. postExecution subtracts it
			// from a later reading, so the figure includes bytes allocated by nested calls.
			currentNode.setStartMemoryAllocated(monitoringConfigurations.threadMXBean.getThreadAllocatedBytes(monitoringConfigurations.threadID));
			stack.push(currentNode);
		}
		else {
			List<String> classList = monitoringConfigurations.getClassList();
			List<String> packageList = monitoringConfigurations.getPackageList();
			// With an empty stack a call is pushed only if it is a root; otherwise nothing is
			// pushed, and its postExecution finds the stack empty and does nothing.
			if (isRootClass(classList, packageList, methodObj)) {
				// Roots are kept by method in the root map, so repeated top-level calls of one
				// method share a node.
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
				rootNode.setStartMemoryAllocated(monitoringConfigurations.threadMXBean.getThreadAllocatedBytes(monitoringConfigurations.threadID));
				stack.push(rootNode);
			}
		}
	}

	@Override
	public void postExecution() {
		long endTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		// This is read before popping so the measurement covers the call itself; for example, a
		// start of 1,000 bytes and an end of 5,000 give 4,000 allocated.
		long endBytes = monitoringConfigurations.threadMXBean.getThreadAllocatedBytes(monitoringConfigurations.threadID);
		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
		InvocationMetrics node = null;
		long callDuration = 0;
		if (!stack.isEmpty()) {
			node = stack.pop();
			callDuration = endTime - node.getStartTime();
			node.setCallDuration(callDuration);
			node.setTotalMemoryAllocated(endBytes-node.getStartMemoryAllocated());
		}
		// If a caller remains, the popped node is stored under its method in the caller's child
		// map; a popped root has no caller and stays only in the root map.
		if (!stack.isEmpty()) {
			InvocationMetrics parent = stack.peek();
			parent.putChildmethodMetrics(node.getMethodObj(), node);
		}
	}

	@Override
	public void endOfRequest(HttpServletRequest request) {
		long endTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		long endMemoryUsed=monitoringConfigurations.threadMXBean.getThreadAllocatedBytes(monitoringConfigurations.threadID);
		String reqUri = request.getRequestURI();
		long zuid = MethodMonitorZUIDConstructor.getInstance().getZUID(request);
		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
		// -1 marks that no node was popped, which selects the fallbacks below.
		long callDuration= -1,totalMemoryUsed=-1;
		if (!stack.isEmpty()) {
			InvocationMetrics node = stack.pop();
			callDuration = endTime - node.getStartTime();
			totalMemoryUsed=endMemoryUsed-node.getStartMemoryAllocated();
			node.setTotalMemoryAllocated(totalMemoryUsed);
			node.setCallDuration(callDuration);
			node.postInvocationCacheOperations();
		}
		// Without a popped node, the stored response time is read as a start timestamp: a stored
		// 2,000,000 and an end of 9,000,000 give 7,000,000 ns. Memory falls back to the stored
		// start allocation the same way.
		monitoringConfigurations.setResponseTime(callDuration > -1 ? callDuration : endTime - monitoringConfigurations.getResponseTime());
		monitoringConfigurations.setTotalMemoryUsed(totalMemoryUsed > -1 ? totalMemoryUsed : endMemoryUsed - monitoringConfigurations.getStartMemoryAllocated());
		// Results are published and the thread-local removed only once the stack is fully unwound;
		// if nodes remain, the state stays for later calls.
		if (stack.isEmpty()) {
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
		long endMemoryUsed=monitoringConfigurations.threadMXBean.getThreadAllocatedBytes(monitoringConfigurations.threadID);
		HashMap<MethodDetailsWrapper, InvocationMetrics> rootNodeMap = monitoringConfigurations.getRootNodeMap();
		// The kept entries go into a new map instead of being removed in place, because removing
		// from a HashMap while iterating its key set throws ConcurrentModificationException.
		HashMap<MethodDetailsWrapper, InvocationMetrics> newRootNodeMap = new HashMap<MethodDetailsWrapper, InvocationMetrics>();
		// leave out root nodes recorded for the data change holder and the task engine logs listener
		for (MethodDetailsWrapper methodDetailsWrapper : rootNodeMap.keySet()) {
			if ((methodDetailsWrapper.getPackageName().equals("com.zoho.creator.datachangetracker") && methodDetailsWrapper.getClassName().equals("DataChangeHolder")) || (methodDetailsWrapper.getPackageName().equals("com.zoho.creator.logging.listener") && methodDetailsWrapper.getClassName().equals("CreatorTaskEngineLogsListener")))
					continue;
			newRootNodeMap.put(methodDetailsWrapper, rootNodeMap.get(methodDetailsWrapper));
		}
		monitoringConfigurations.setRootNodeMap(newRootNodeMap);
		// For example, class Cleanup with job ID 42 gives Cleanup_42, the key under which this run
		// is published.
		String scheduleName = scheduleJob.getClassName().concat("_").concat(scheduleJob.getJobID().toString());
		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
		long callDuration= -1, totalMemoryUsed=-1;
		if (!stack.isEmpty()) {
			InvocationMetrics node = stack.pop();
			callDuration = endTime - node.getStartTime();
			totalMemoryUsed=endMemoryUsed-node.getStartMemoryAllocated();
			node.setTotalMemoryAllocated(totalMemoryUsed);
			node.setCallDuration(callDuration);
			node.postInvocationCacheOperations();
		}
		monitoringConfigurations.setResponseTime(callDuration > -1 ? callDuration : endTime - monitoringConfigurations.getResponseTime());
		monitoringConfigurations.setTotalMemoryUsed(totalMemoryUsed > -1 ? totalMemoryUsed : endMemoryUsed - monitoringConfigurations.getStartMemoryAllocated());
		if (stack.isEmpty()) {
			if(scheduleJob.getClassName() != null) {
			MMThreadPoolExecutor.scheduleExecution(scheduleName, zuId);
			}
			clearThreadLocal(monitoringConfigurations);
		}
		
	}

}
