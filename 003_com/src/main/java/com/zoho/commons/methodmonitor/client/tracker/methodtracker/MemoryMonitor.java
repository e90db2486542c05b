/*
 * Builds a per-thread call tree that records, for each tracked method, its call count, elapsed
 * nanoseconds and the bytes the thread allocated during the call. preExecution pushes a node onto
 * the call stack held in the thread's MonitoringConfigurations, and postExecution pops it and
 * attaches it to its parent. endOfRequest or endOfSchedule closes the frame still open and records
 * totals; once the stack is empty, it submits the tree by name and zuid to MMThreadPoolExecutor
 * and clears the thread state. Every push is matched by one pop, so pre and post calls must pair
 * up for the tree to stay aligned.
 */
package com.zoho.commons.methodmonitor.client.tracker.methodtracker;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.MMThreadPoolExecutor;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.commons.methodmonitor.client.tracker.MMTrackerUtil;
import com.zoho.commons.methodmonitor.req.handler.MethodMonitorZUIDConstructor;
import com.zoho.scheduler.ScheduleJob;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MemoryMonitor extends MethodTracker {
	
	private static final Logger LOGGER = Logger.getLogger(MemoryMonitor.class.getName());

	@Override
	public void preExecution(MethodDetailsWrapper methodObj) {
		
		// The start time is read before any lookup, so the bookkeeping below falls inside the
		// measured duration.
		Long startTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();

		// A non-empty stack means a tracked ancestor is running, so this call becomes a child of
		// the top frame; repeated calls to the same method under one parent reuse one node and
		// increment its count.
		if (!stack.isEmpty()) {

			InvocationMetrics parentMetrics = stack.peek();
			InvocationMetrics currentNode = parentMetrics.getChildmethodMetrics(methodObj);

			if (currentNode != null) {

				currentNode.incrementCallCount();
			} else {

				currentNode = new InvocationMetrics(parentMetrics);
				currentNode.setMethodObj(methodObj);

			}

			currentNode.setStartTime(startTime);
			// The thread's allocated-byte counter is sampled at call start; postExecution
			// subtracts this reading from its own end reading.
			currentNode.setStartMemoryAllocated(monitoringConfigurations.threadMXBean.getThreadAllocatedBytes(monitoringConfigurations.threadID));
			stack.push(currentNode);
		} else {

			// With an empty stack, only methods that pass isRootClass against the configured class
			// and package lists start a tree. Any other call pushes nothing, and its postExecution
			// then finds the stack empty and does nothing.
			List<String> classList = monitoringConfigurations.getClassList();
			List<String> packageList = monitoringConfigurations.getPackageList();

			if (isRootClass(classList, packageList, methodObj)) {
				
				// Roots are kept in a map keyed by method, so the same entry method reached again
				// on this thread adds to one root node.
				HashMap<MethodDetailsWrapper, InvocationMetrics> compareTreeMap = monitoringConfigurations.getRootNodeMap();
				InvocationMetrics rootNode = compareTreeMap.get(methodObj);

				if (rootNode != null) {

					rootNode.incrementCallCount();
				} else {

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

		// The end readings are taken first, so the pop and parent update fall outside the measured
		// span.
		long endTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		long endBytes = monitoringConfigurations.threadMXBean.getThreadAllocatedBytes(monitoringConfigurations.threadID);

		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
		InvocationMetrics node = null;

		if (!stack.isEmpty()) {

			node = stack.pop();

			long callDuration = endTime - node.getStartTime();

			node.setCallDuration(callDuration);
			// For example, a start reading of 1,000 bytes and an end reading of 4,500 stores
			// 3,500.
			node.setTotalMemoryAllocated(endBytes-node.getStartMemoryAllocated());
		}

		// Storing the child under its method lets the next preExecution of that method under this
		// parent find it through getChildmethodMetrics. A popped root has no parent here and stays
		// reachable only through the root node map.
		if (!stack.isEmpty()) {

			InvocationMetrics parent = stack.peek();
			parent.putChildmethodMetrics(node.getMethodObj(), node);
		}

	}

	@Override
	public void endOfRequest(HttpServletRequest request) {

		long endTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		long endMemoryUsed = monitoringConfigurations.threadMXBean.getThreadAllocatedBytes(monitoringConfigurations.threadID);
		
		String reqUri = request.getRequestURI();
		long zuid = MethodMonitorZUIDConstructor.getInstance().getZUID(request);
		
		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
		// A value of -1 marks that no frame was open, which selects the fallbacks below.
		long callDuration = -1;
		long totalMemoryUsed = -1;
		
		// Pops the frame still open when the request ends, sets its totals and runs its
		// postInvocationCacheOperations.
		if(!stack.isEmpty()) {
			InvocationMetrics node = stack.pop();
			
			callDuration = endTime - node.getStartTime();
			totalMemoryUsed = endMemoryUsed - node.getStartMemoryAllocated();
			
			node.setTotalMemoryAllocated(totalMemoryUsed);
			node.setCallDuration(callDuration);
			node.postInvocationCacheOperations();
		}
		
		// With no popped frame, the stored response time and start allocation are read as start
		// readings and turned into elapsed time and allocated bytes.
		monitoringConfigurations.setResponseTime(callDuration > -1 ? callDuration : endTime - monitoringConfigurations.getResponseTime());
		monitoringConfigurations.setTotalMemoryUsed(totalMemoryUsed > -1 ? totalMemoryUsed : endMemoryUsed - monitoringConfigurations.getStartMemoryAllocated());
		
		MMTrackerUtil.setLiveRequestStatus(request, monitoringConfigurations);
		
		// Data is submitted and the thread state is cleared only once the stack is empty; if
		// frames remain, the tree stays in place. A null URI skips submission, but the state is
		// still cleared.
		if(stack.isEmpty()) {
			
			if(reqUri != null) {
				LOGGER.log(Level.INFO, "MM tracking request: {0}, zuid: {1}", new Object[]{reqUri, zuid});
				MMThreadPoolExecutor.scheduleExecution(reqUri, zuid);
			}
			
			clearThreadLocal(monitoringConfigurations);
		}
	}
	

	@Override
	public void endOfSchedule(ScheduleJob scheduleJob, long zuId) {
		
		long endTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		long endMemoryUsed = monitoringConfigurations.threadMXBean.getThreadAllocatedBytes(monitoringConfigurations.threadID);
		// remove garbage methods from the stored root node map
		HashMap<MethodDetailsWrapper, InvocationMetrics> rootNodeMap = monitoringConfigurations.getRootNodeMap();
		
		HashMap<MethodDetailsWrapper, InvocationMetrics> newRootNodeMap = new HashMap<>();
		
		// Rebuilds the root map without the roots from two fixed package-and-class pairs, so those
		// entries are dropped before the schedule is closed.
		for (MethodDetailsWrapper methodDetailsWrapper : rootNodeMap.keySet()) {
			
			if (methodDetailsWrapper.getPackageName().equals("com.zoho.creator.datachangetracker") && methodDetailsWrapper.getClassName().equals("DataChangeHolder") ||
					methodDetailsWrapper.getPackageName().equals("com.zoho.creator.logging.listener") && methodDetailsWrapper.getClassName().equals("CreatorTaskEngineLogsListener")) {
			
				continue;
			}
			
			newRootNodeMap.put( methodDetailsWrapper, rootNodeMap.get(methodDetailsWrapper));
		}
		
		monitoringConfigurations.setRootNodeMap(newRootNodeMap);

		// The name joins the class name and job id with an underscore, for example class "Sync"
		// and job id 42 give "Sync_42". A null class name yields a null name and no submission
		// below.
		String scheduleName = scheduleJob.getClassName() == null ? null : scheduleJob.getClassName().concat("_").concat(scheduleJob.getJobID().toString());
		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
		long callDuration = -1;
		long totalMemoryUsed = -1;

		if (!stack.isEmpty()) {
			InvocationMetrics node = stack.pop();

			callDuration = endTime - node.getStartTime();
			totalMemoryUsed = endMemoryUsed - node.getStartMemoryAllocated();
			
			node.setTotalMemoryAllocated(totalMemoryUsed);
			node.setCallDuration(callDuration);
			node.postInvocationCacheOperations();
		}

		// These are the same fallbacks as for requests: without a popped frame, the stored start
		// readings become elapsed time and allocated bytes.
		monitoringConfigurations.setResponseTime(callDuration > -1 ? callDuration : endTime - monitoringConfigurations.getResponseTime());
		monitoringConfigurations.setTotalMemoryUsed(totalMemoryUsed > -1 ? totalMemoryUsed : endMemoryUsed - monitoringConfigurations.getStartMemoryAllocated());
		
		if (stack.isEmpty()) {

			if (scheduleJob.getClassName() != null) {
				MMThreadPoolExecutor.scheduleExecution(scheduleName, zuId);
			}

			clearThreadLocal(monitoringConfigurations);
		}
	}
}
