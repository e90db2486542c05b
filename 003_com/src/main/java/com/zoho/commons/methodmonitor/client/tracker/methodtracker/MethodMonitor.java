/*
 * Records a per-thread call tree of tracked methods with call counts and elapsed nanoseconds,
 * without allocation figures. preExecution pushes a node onto the call stack in the thread's
 * MonitoringConfigurations, and postExecution pops it, stores its duration and attaches it to its
 * parent. endOfRequest or endOfSchedule closes the open frame and sets the response time; once the
 * stack is empty, it submits the tree by name and zuid through MMThreadPoolExecutor and clears the
 * thread state. ScheduleMonitorListener calls endOfSchedule here whenever method tracking is
 * enabled.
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

public class MethodMonitor extends MethodTracker {
	
	private static final Logger LOGGER = Logger.getLogger(MethodMonitor.class.getName());

	@Override
	public void preExecution(MethodDetailsWrapper methodObj) {

		// The start time is read before the lookups, so the bookkeeping counts toward this call's
		// duration.
		Long startTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();

		// For a nested call, the child is looked up under the top frame by method, so repeated
		// calls to one method under the same parent share one node and increment its count.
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
			stack.push(currentNode);
		} else {

			List<String> classList = monitoringConfigurations.getClassList();
			List<String> packageList = monitoringConfigurations.getPackageList();

			// With an empty stack, only a method that passes isRootClass starts a tree; any other
			// call pushes nothing, and its matching postExecution sees the empty stack and
			// returns.
			if (isRootClass(classList, packageList, methodObj)) {
				
				// The root node map keeps one root per entry method across repeated entries on
				// this thread.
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

		if (!stack.isEmpty()) {

			node = stack.pop();

			callDuration = endTime - node.getStartTime();

			node.setCallDuration(callDuration);
		}

		// After the pop, a non-empty stack means the node had a parent; putting it under its
		// method lets the next call of that method under this parent reuse it. A popped root is
		// kept only in the root node map.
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
		// A value of -1 flags that the stack was empty, which selects the fallback below.
		long callDuration = -1;
		
		if(!stack.isEmpty()) {
			InvocationMetrics node = stack.pop();
			
			callDuration = endTime - node.getStartTime();
			
			node.setCallDuration(callDuration);
			node.postInvocationCacheOperations();
		}
		
		// For example, with no open frame, a stored start reading of 1,000,000 ns and an end
		// reading of 1,250,000 ns store 250,000 ns.
		monitoringConfigurations.setResponseTime(callDuration > -1 ? callDuration : endTime - monitoringConfigurations.getResponseTime());
		
		// Live status is set before the stack check, so it is recorded even when frames stay open.
		MMTrackerUtil.setLiveRequestStatus(request, monitoringConfigurations);
		
		// Submission and clearing happen only once the stack is empty; a null URI skips submission
		// but still clears the thread state.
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
		// remove garbage methods from the stored root node map
		HashMap<MethodDetailsWrapper, InvocationMetrics> rootNodeMap = monitoringConfigurations.getRootNodeMap();
		
		HashMap<MethodDetailsWrapper, InvocationMetrics> newRootNodeMap = new HashMap<>();
		
		// Copies every root except those from two fixed package-and-class pairs into a fresh map,
		// which then replaces the stored one.
		for (MethodDetailsWrapper methodDetailsWrapper : rootNodeMap.keySet()) {
			
			if (methodDetailsWrapper.getPackageName().equals("com.zoho.creator.datachangetracker") && methodDetailsWrapper.getClassName().equals("DataChangeHolder") ||
					methodDetailsWrapper.getPackageName().equals("com.zoho.creator.logging.listener") && methodDetailsWrapper.getClassName().equals("CreatorTaskEngineLogsListener")) {
			
				continue;
			}
			
			newRootNodeMap.put( methodDetailsWrapper, rootNodeMap.get(methodDetailsWrapper));
		}
		
		monitoringConfigurations.setRootNodeMap(newRootNodeMap);

		// The name is the class name, an underscore and the job id, for example "Sync_42".
		String scheduleName = scheduleJob.getClassName().concat("_").concat(scheduleJob.getJobID().toString());
		Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
		long callDuration = -1;

		if (!stack.isEmpty()) {
			InvocationMetrics node = stack.pop();

			callDuration = endTime - node.getStartTime();

			node.setCallDuration(callDuration);
			node.postInvocationCacheOperations();
		}

		// Without a popped frame, the stored response time is read as a start reading and replaced
		// by the elapsed time.
		monitoringConfigurations.setResponseTime(callDuration > -1 ? callDuration : endTime - monitoringConfigurations.getResponseTime());
		
		// The tree is submitted only when a class name is present, and the thread state is cleared
		// once nothing remains on the stack.
		if (stack.isEmpty()) {

			if (scheduleJob.getClassName() != null) {
				MMThreadPoolExecutor.scheduleExecution(scheduleName, zuId);
			}

			clearThreadLocal(monitoringConfigurations);
		}
	}
}
