/*
 * Measures the time spent in instrumented methods by building, per thread, a tree of
 * InvocationMetrics nodes keyed by method. preExecution pushes a node on the thread's call stack,
 * and postExecution pops it, records its duration and attaches it to the node below. A tree starts
 * only when the stack is empty and the method passes isRootClass; such root nodes are kept in the
 * root node map. endOfRequest or endOfSchedule pops the last node and sets the response time. Once
 * the stack is empty, they hand the run to MMThreadPoolExecutor and clear the thread-local state,
 * so each preExecution must be matched by one postExecution before the end call.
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

public class MethodMonitor extends MethodTracker {

    @Override
    public void preExecution(MethodDetailsWrapper methodObj) {

        // The time is read first, so that the lookup and bookkeeping below are not counted in the
        // method's duration.
        Long startTime = System.nanoTime();

        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

        Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();

        // A non-empty stack means some tracked method is running, so this call becomes a child of
        // the top node whatever its class.
        if (!stack.isEmpty()) {

            InvocationMetrics parentMetrics = stack.peek();

            // Repeated calls to the same method under the same parent reuse one node and raise its
            // count, rather than adding siblings.
            InvocationMetrics currentNode = parentMetrics.getChildmethodMetrics(methodObj);

            if (currentNode != null) {

                currentNode.incrementCallCount();

            } else {

                // The new node gets its parent here, but the parent's child map receives it
                // through putChildmethodMetrics in postExecution.
                currentNode = new InvocationMetrics(parentMetrics);

                currentNode.setMethodObj(methodObj);
            }

            currentNode.setStartTime(startTime);

            stack.push(currentNode);

        } else {

            List<String> classList = monitoringConfigurations.getClassList();
            List<String> packageList = monitoringConfigurations.getPackageList();

            // With an empty stack, only a root class starts a tree. Otherwise nothing is pushed,
            // and the matching postExecution finds an empty stack and does nothing.
            if (isRootClass(classList, packageList, methodObj)) {

                HashMap<MethodDetailsWrapper, InvocationMetrics> compareTreeMap = monitoringConfigurations.getRootNodeMap();

                // Root nodes are looked up by method, so a root method called several times in one
                // thread's run gets one node with a growing call count.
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

        long callDuration = 0L;

        if (!stack.isEmpty()) {

            node = stack.pop();

            // The duration comes from the start time set on the node in preExecution; for example,
            // a start of 1,000 ns and an end of 4,500 ns give 3,500 ns.
            callDuration = endTime - node.getStartTime();

            node.setCallDuration(callDuration);

        }

        // The node is written back into its parent keyed by its method. A node first created in
        // preExecution is joined to the tree here, while a reused node is stored again under the
        // same key.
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

        // "0" is used when the request has no such attribute.
        String zuid = "0";

        if (request.getAttribute("IAM_ZUID") != null) {
            zuid = request.getAttribute("IAM_ZUID").toString();
        }

        Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();

        // -1 marks that the stack was empty, so no node duration is available for the response
        // time.
        long callDuration = -1L;

        if (!stack.isEmpty()) {

            InvocationMetrics node = stack.pop();

            callDuration = endTime - node.getStartTime();

            node.setCallDuration(callDuration);

            node.postInvocationCacheOperations();

        }

        // Without a popped node, the stored response time is used as a start stamp; for example, a
        // stored value of 10,000 ns and an end of 25,000 ns give 15,000 ns.
        monitoringConfigurations.setResponseTime(callDuration > -1L ? callDuration : endTime - monitoringConfigurations.getResponseTime());

        // Only once the stack is empty is the run handed off and the thread-local state dropped.
        // If nodes remain, the state stays for later calls on this thread.
        if (stack.isEmpty()) {

            if (reqUri != null) {

                MMThreadPoolExecutor.scheduleExecution(reqUri, zuid);

            }
            clearThreadLocal(monitoringConfigurations);
        }

    }

    @Override
    public void endOfSchedule(ScheduleJob scheduleJob, String zuId) {

        long endTime = System.nanoTime();

        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

        HashMap<MethodDetailsWrapper, InvocationMetrics> rootNodeMap = monitoringConfigurations.getRootNodeMap();
        // A fresh map is built, so the two listed classes are left out of the root nodes before
        // the run is handed off.
        HashMap<MethodDetailsWrapper, InvocationMetrics> newRootNodeMap = new HashMap<>();

        for (MethodDetailsWrapper methodDetailsWrapper : rootNodeMap.keySet()) {
            if (methodDetailsWrapper.getPackageName().equals("com.zoho.creator.datachangetracker") && methodDetailsWrapper.getClassName().equals("DataChangeHolder")
                    || methodDetailsWrapper.getPackageName().equals("com.zoho.creator.logging.listener") && methodDetailsWrapper.getClassName().equals("CreatorTaskEngineLogsListener")) {
                continue;
            }

            newRootNodeMap.put(methodDetailsWrapper, rootNodeMap.get(methodDetailsWrapper));
        }
        monitoringConfigurations.setRootNodeMap(newRootNodeMap);

        // The run is named by the job's class name and job ID, for example class "X" with ID 42
        // gives "X_42".
        String scheduleName= scheduleJob.getClassName().concat("_").concat(scheduleJob.getJobID().toString());

        Stack<InvocationMetrics> stack=monitoringConfigurations.getCallStack();

        long callDuration= -1L;

        if (!stack.isEmpty()){

            InvocationMetrics node= stack.pop();

            callDuration= endTime-node.getStartTime();

            node.setCallDuration(callDuration);

            node.postInvocationCacheOperations();

        }

        monitoringConfigurations.setResponseTime(callDuration>-1L ?callDuration :endTime-monitoringConfigurations.getResponseTime());

        if (stack.isEmpty()){

            if (scheduleJob.getClassName() != null) {

                MMThreadPoolExecutor.scheduleExecution(scheduleName, zuId);

            }

            clearThreadLocal(monitoringConfigurations);

        }
    }



}
