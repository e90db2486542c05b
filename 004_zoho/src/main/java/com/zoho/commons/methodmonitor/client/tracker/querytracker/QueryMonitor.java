/*
 * Closes out per-thread method monitoring at the end of an HTTP request or a scheduled job.
 * createInstance chooses a single monitor, and getInstance returns it; subclasses supply the
 * per-query hooks preExecution and postExecution. Both end methods read the thread's
 * MonitoringConfigurations and pop the top InvocationMetrics from its call stack to fix the
 * elapsed time. Once the stack is empty, they hand the request URI or schedule name, with the user
 * id, to MMThreadPoolExecutor and clear the thread-local state. The schedule path first drops
 * certain root nodes.
 */
package com.zoho.commons.methodmonitor.client.tracker.querytracker;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;
import com.zoho.duk.instrument.bytebuddy.methodmonitor.util.MethodMonitorConfigurationUtil;
import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.QueryConsumer;
import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.MMThreadPoolExecutor;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.commons.methodmonitor.req.handler.MethodMonitorZUIDConstructor;
import com.zoho.scheduler.ScheduleJob;

import java.util.HashMap;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;

public abstract class QueryMonitor implements Singleton
{
    private static final SingletonEncapsulate<QueryMonitor> QUERY_TRACKER_INSTANCE = SingletonEncapsulate.newInstance();
    private static QueryMonitor queryMonitor;

    public static QueryMonitor getInstance(){
        return QUERY_TRACKER_INSTANCE.getIfInitialized();
    }

    public static void createInstance() {
        // The choice is made once from configuration: AdvanceQueryMonitor when query tracking is
        // enabled, otherwise BasicQueryMonitor. getInstance only yields a monitor after this has
        // run.
        QUERY_TRACKER_INSTANCE.initialize(MethodMonitorConfigurationUtil.isQueryTrackingEnabled() ? new AdvanceQueryMonitor() : new BasicQueryMonitor());
    }

    public abstract void preExecution(String query);

    public abstract void postExecution();

    public void endOfRequest(HttpServletRequest request)
    {
        // Captured before any lookup, so the bookkeeping below is not counted in the measured
        // time.
        long endTime = System.nanoTime();

        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        String reqUri = request.getRequestURI();
        long zuid = MethodMonitorZUIDConstructor.getInstance().getZUID(request);
        Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
        long callDuration = -1;

        // The popped node is the innermost open call: a start of 1000 ns and an end of 5000 ns
        // gives a duration of 4000 ns.
        if (!stack.isEmpty()) {
            InvocationMetrics node = stack.pop();
            callDuration = endTime - node.getStartTime();
            node.setCallDuration(callDuration);
        }

        // With no node to pop, the stored response time is read as a start timestamp and replaced
        // by the time elapsed since it.
        monitoringConfigurations.setResponseTime(callDuration > -1 ? callDuration : (endTime - monitoringConfigurations.getResponseTime()));

        // Only the outermost end, which leaves the stack empty, reports and clears the thread
        // state; a nested end keeps that state for the enclosing call.
        if (stack.isEmpty()) {
            if(reqUri != null) {
                MMThreadPoolExecutor.scheduleExecution(reqUri, zuid);
            }
            clearThreadLocal(monitoringConfigurations);
        }
    }

    public void endOfSchedule(ScheduleJob scheduleJob, long zuId)
    {
        long endTime = System.nanoTime();

        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

        HashMap<MethodDetailsWrapper, InvocationMetrics> rootNodeMap = monitoringConfigurations.getRootNodeMap();
        HashMap<MethodDetailsWrapper, InvocationMetrics> newRootNodeMap = new HashMap<>();

        // Drop the root nodes of DataChangeHolder and CreatorTaskEngineLogsListener
        for (MethodDetailsWrapper methodDetailsWrapper : rootNodeMap.keySet()){

            if ((methodDetailsWrapper.getPackageName().equals("com.zoho.creator.datachangetracker") && methodDetailsWrapper.getClassName().equals("DataChangeHolder")) || (methodDetailsWrapper.getPackageName().equals("com.zoho.creator.logging.listener") && methodDetailsWrapper.getClassName().equals("CreatorTaskEngineLogsListener"))){
                continue;
            }

            newRootNodeMap.put(methodDetailsWrapper, rootNodeMap.get(methodDetailsWrapper));
        }
        monitoringConfigurations.setRootNodeMap(newRootNodeMap);

        // For example, class MyJob with job id 42 gives the name MyJob_42.
        String scheduleName  = scheduleJob.getClassName().concat("_").concat(scheduleJob.getJobID().toString());

        Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
        long callDuration = -1;

        if (!stack.isEmpty()) {
            InvocationMetrics node = stack.pop();
            callDuration = endTime - node.getStartTime();
            node.setCallDuration(callDuration);
        }

        monitoringConfigurations.setResponseTime(callDuration > -1 ? callDuration : (endTime - monitoringConfigurations.getResponseTime()));

        if (stack.isEmpty()) {
            if(scheduleJob.getClassName() != null) {
                MMThreadPoolExecutor.scheduleExecution(scheduleName, zuId);
            }
            clearThreadLocal(monitoringConfigurations);
        }
    }

    /**
     * Releases the byte buffer held for these configurations, then removes the thread-local so a
     * reused thread starts its next request or job with fresh state.
     */
    protected static void clearThreadLocal(MonitoringConfigurations monitoringConfigurations){
        QueryConsumer.removeByteBuffer(monitoringConfigurations);
        MMThreadLocal.MONITORINGCONFIGURATIONS.remove();
    }
}
