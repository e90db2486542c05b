/*
 * Builds a per-thread call tree that records, for each method invocation, its elapsed nanoseconds
 * and the bytes the thread allocated during it, read from the thread MX bean. preExecution pushes
 * a node onto the thread's call stack, reusing the existing child or root node for a repeated
 * method so counts accumulate. postExecution pops that node, stores its duration and allocation,
 * and attaches it to the new top as a child. endOfRequest and endOfSchedule close the outermost
 * node and set the overall response time and memory. Once the stack is empty they submit the
 * result to the thread pool executor and clear the thread-local state, so every preExecution must
 * be matched by a postExecution.
 */
package com.zoho.commons.methodmonitor.client.tracker.methodtracker;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.MMThreadPoolExecutor;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.scheduler.ScheduleJob;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;

public class MemoryMonitor extends MethodTracker{
    
    /**
     *<p>
     *This method captures metadata before method execution.
     *</p>
     *
     * @param methodObj method metadata object
     *
     */
    @Override
    public void preExecution(MethodDetailsWrapper methodObj) {
        // Start time is taken on entry, but the allocated-bytes baseline is read only after the
        // node has been found or created.
        Long startTime = System.nanoTime();
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
        if (!stack.isEmpty()) {
            InvocationMetrics parentMetrics = stack.peek();
            // A method already called under this parent reuses its node, so repeated calls raise
            // that node's count instead of adding siblings.
            InvocationMetrics currentNode = parentMetrics.getChildmethodMetrics(methodObj);
            if (currentNode != null) {
                currentNode.incrementCallCount();
            } else {
                // A new node is only linked to its parent here; postExecution registers it in the
                // parent's children.
                currentNode = new InvocationMetrics(parentMetrics);
                currentNode.setMethodObj(methodObj);
            }
            currentNode.setStartTime(startTime);
            // This is the thread's allocated-bytes baseline; postExecution subtracts it from the
            // reading taken at exit.
            currentNode.setStartMemoryAllocated(monitoringConfigurations.threadMXBean.getThreadAllocatedBytes(monitoringConfigurations.threadID));
            stack.push(currentNode);
        } else {
            List<String> classList = monitoringConfigurations.getClassList();
            List<String> packageList = monitoringConfigurations.getPackageList();
            // With an empty stack, only methods matching the configured class or package lists
            // start a tree. Other methods are not pushed, and their postExecution finds an empty
            // stack and does nothing.
            if (isRootClass(classList, packageList, methodObj)) {
                // The root map is keyed by method, so repeated root calls accumulate in one node.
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
    
    /**
     * <p>
     * This method captures metadata after method execution, useful for calculating the response time.
     * </p>
     */
    @Override
    public void postExecution() {
        long endTime = System.nanoTime();
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        long endBytes = monitoringConfigurations.threadMXBean.getThreadAllocatedBytes(monitoringConfigurations.threadID);
        Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
        InvocationMetrics node = null;
        long callDuration = 0;
        if (!stack.isEmpty()) {
            // Example: a start of 1,000,000 ns and an end of 3,500,000 ns give a duration of
            // 2,500,000 ns.
            node = stack.pop();
            callDuration = endTime - node.getStartTime();
            node.setCallDuration(callDuration);
            node.setTotalMemoryAllocated(endBytes - node.getStartMemoryAllocated());
        }
        // Putting the child under the new top registers nodes created in preExecution. With an
        // empty stack the finished node was a root and lives only in the root map.
        if (!stack.isEmpty()) {
            InvocationMetrics parent = stack.peek();
            parent.putChildmethodMetrics(node.getMethodObj(), node);
        }
    }
    
    /**
     * <p>
     * This method captures metadata after the entire HTTP request has ended.
     * </p>
     *
     * @param request             HTTP Servlet request
     *
     */
    @Override
    public void endOfRequest(HttpServletRequest request) {
        long endTime = System.nanoTime();
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        long endMemoryUsed = monitoringConfigurations.threadMXBean.getThreadAllocatedBytes(monitoringConfigurations.threadID);
        String reqUri = request.getRequestURI();
        // Defaults to "0" when the request carries no IAM_ZUID attribute; this value is passed to
        // the executor with the URI.
        String zuid = "0";
        if (request.getAttribute("IAM_ZUID") != null) {
            zuid = request.getAttribute("IAM_ZUID").toString();
        }
        Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
        // The value -1 marks that no node was popped, and it selects the fallbacks below.
        long callDuration = -1;
        long totalMemoryUsed = -1;
        if (!stack.isEmpty()) {
            InvocationMetrics node = stack.pop();
            callDuration = endTime - node.getStartTime();
            totalMemoryUsed = endMemoryUsed - node.getStartMemoryAllocated();
            node.setTotalMemoryAllocated(totalMemoryUsed);
            node.setCallDuration(callDuration);
            // Finalizes the cache get and put counts on the outermost node.
            node.postInvocationCacheOperations();
        }
        // Without a popped node, the stored response time is subtracted from the end time. Memory
        // falls back the same way to the stored start allocation.
        monitoringConfigurations.setResponseTime(callDuration > -1 ? callDuration : endTime - monitoringConfigurations.getResponseTime());
        monitoringConfigurations.setTotalMemoryUsed(totalMemoryUsed > -1 ? totalMemoryUsed : endMemoryUsed - monitoringConfigurations.getStartMemoryAllocated());
        // The result is submitted and the thread-local state cleared only once the whole tree has
        // closed. A stack that is still non-empty leaves both in place.
        if (stack.isEmpty()) {
            if (reqUri != null) {
                MMThreadPoolExecutor.scheduleExecution(reqUri, zuid);
            }
            clearThreadLocal(monitoringConfigurations);
        }
    }
    
    
    /**
     * <p>
     * This method captures metadata after complete the task scheduling.
     * </p>
     *
     * @param scheduleJob       ScheduleJob, it has className and JobID
     */
    @Override
    public void endOfSchedule(ScheduleJob scheduleJob, String zuId) {
        long endTime = System.nanoTime();
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        long endMemoryUsed = monitoringConfigurations.threadMXBean.getThreadAllocatedBytes(monitoringConfigurations.threadID);
        HashMap<MethodDetailsWrapper, InvocationMetrics> rootNodeMap = monitoringConfigurations.getRootNodeMap();
        HashMap<MethodDetailsWrapper, InvocationMetrics> newRootNodeMap = new HashMap<MethodDetailsWrapper, InvocationMetrics>();
		// Rebuilds the root map without roots from the two listed classes, so their trees are left
		// out of the schedule's result.
		for (MethodDetailsWrapper methodDetailsWrapper : rootNodeMap.keySet()) {
			if ((methodDetailsWrapper.getPackageName().equals("com.zoho.creator.datachangetracker") && methodDetailsWrapper.getClassName().equals("DataChangeHolder"))
					|| (methodDetailsWrapper.getPackageName().equals("com.zoho.creator.logging.listener") && methodDetailsWrapper.getClassName().equals("CreatorTaskEngineLogsListener"))) {
				continue;
			}
			newRootNodeMap.put(methodDetailsWrapper, rootNodeMap.get(methodDetailsWrapper));
		}
		monitoringConfigurations.setRootNodeMap(newRootNodeMap);
        // The name is the class name, an underscore, then the job ID. For example, class Foo with
        // job 42 gives Foo_42.
        String scheduleName = scheduleJob.getClassName().concat("_").concat(scheduleJob.getJobID().toString());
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
        // Uses the same fallback as endOfRequest when no node was popped.
        monitoringConfigurations.setResponseTime(callDuration > -1 ? callDuration : endTime - monitoringConfigurations.getResponseTime());
        monitoringConfigurations.setTotalMemoryUsed(totalMemoryUsed > -1 ? totalMemoryUsed : endMemoryUsed - monitoringConfigurations.getStartMemoryAllocated());
        if (stack.isEmpty()) {
            if (scheduleJob.getClassName() != null) {
                // zuId is passed through as given and may be null.
                MMThreadPoolExecutor.scheduleExecution(scheduleName, zuId);
            }
            clearThreadLocal(monitoringConfigurations);
        }
    }
}
