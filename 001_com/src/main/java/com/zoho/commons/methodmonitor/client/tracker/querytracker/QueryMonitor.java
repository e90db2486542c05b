/*
 * Chooses the query tracker for the whole process and closes a thread's monitoring run.
 * createInstance stores an AdvanceQueryMonitor when query tracking is enabled and a
 * BasicQueryMonitor when it is not; getInstance returns that instance. endOfRequest and
 * endOfSchedule pop the last call-stack node and set the response time. When the stack is then
 * empty, they send the run to MMThreadPoolExecutor under a request URI or schedule name, and
 * remove the thread's configuration. endOfSchedule first leaves two listed classes out of the root
 * node map.
 */
package com.zoho.commons.methodmonitor.client.tracker.querytracker;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;
import com.zoho.commons.agent.methodmonitor.MethodMonitorConfigurationUtil;
import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.QueryConsumer;
import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.MMThreadPoolExecutor;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.scheduler.ScheduleJob;

import java.util.HashMap;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;

public abstract class QueryMonitor implements Singleton {

    private static final SingletonEncapsulate<QueryMonitor> QUERY_TRACKER_INSTANCE= SingletonEncapsulate.newInstance();

    private static QueryMonitor queryMonitor;

    public static QueryMonitor getInstance(){

        return QUERY_TRACKER_INSTANCE.getIfInitialized();

    }

    public static void createInstance(){

        // The subclass is fixed at creation, so the choice between detailed and basic tracking
        // holds for the life of the process.
        QUERY_TRACKER_INSTANCE.initialize(MethodMonitorConfigurationUtil.isQueryTrackingEnabled()? new AdvanceQueryMonitor() : new BasicQueryMonitor());

    }

    public abstract void preExecution(String query);

    public abstract void postExecution();

    public void endOfRequest(HttpServletRequest request){

        long endTime= System.nanoTime();

        MonitoringConfigurations monitoringConfigurations=MMThreadLocal.MONITORINGCONFIGURATIONS.get();

        String reqUri=request.getRequestURI();

        // "0" is sent as the identifier when the request has no such attribute.
        String zuid= "0";

        if (request.getAttribute("IAM_ZUID")!=null) {
            zuid = request.getAttribute("IAM_ZUID").toString();
        }

        Stack<InvocationMetrics> stack=monitoringConfigurations.getCallStack();

        // -1 marks that no node was popped, which selects the fallback in the response time
        // calculation.
        long callDuration= -1L;

        if (!stack.isEmpty()){

            InvocationMetrics node= stack.pop();

            callDuration= endTime-node.getStartTime();

            node.setCallDuration(callDuration);

        }

        // Without a popped node, the stored response time is used as a start stamp, for example
        // 25,000 ns minus a stored 10,000 ns gives 15,000 ns.
        monitoringConfigurations.setResponseTime(callDuration>-1L ?callDuration :endTime-monitoringConfigurations.getResponseTime());

        // The run is handed off only when no tracked frames remain. A request with no URI still
        // has its thread-local state cleared.
        if (stack.isEmpty()){

            if (reqUri != null) {

                MMThreadPoolExecutor.scheduleExecution(reqUri, zuid);

            }

            clearThreadLocal(monitoringConfigurations);

        }
    }

    public void endOfSchedule(ScheduleJob scheduleJob, String zuId) {

        long endTime = System.nanoTime();

        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

        HashMap<MethodDetailsWrapper, InvocationMetrics> rootNodeMap = monitoringConfigurations.getRootNodeMap();
        // Building a new map leaves the two listed package and class pairs out of the root nodes
        // sent for this schedule.
        HashMap<MethodDetailsWrapper, InvocationMetrics> newRootNodeMap = new HashMap<>();

        for (MethodDetailsWrapper methodDetailsWrapper : rootNodeMap.keySet()) {
            if (methodDetailsWrapper.getPackageName().equals("com.zoho.creator.datachangetracker") && methodDetailsWrapper.getClassName().equals("DataChangeHolder")
                    || methodDetailsWrapper.getPackageName().equals("com.zoho.creator.logging.listener") && methodDetailsWrapper.getClassName().equals("CreatorTaskEngineLogsListener")) {
                continue;
            }

            newRootNodeMap.put(methodDetailsWrapper, rootNodeMap.get(methodDetailsWrapper));
        }
        monitoringConfigurations.setRootNodeMap(newRootNodeMap);

        // The name is the job's class name, "_" and its job ID, for example "X_42".
        String scheduleName = scheduleJob.getClassName().concat("_").concat(scheduleJob.getJobID().toString());

        Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();

        long callDuration = -1L;

        if (!stack.isEmpty()) {

            InvocationMetrics node = stack.pop();

            callDuration = endTime - node.getStartTime();

            node.setCallDuration(callDuration);

        }

        monitoringConfigurations.setResponseTime(callDuration > -1L ? callDuration : endTime - monitoringConfigurations.getResponseTime());

        if (stack.isEmpty()) {

            if (scheduleJob.getClassName() != null) {

                MMThreadPoolExecutor.scheduleExecution(scheduleName, zuId);

            }

            clearThreadLocal(monitoringConfigurations);
        }
    }

    /**
     * The byte buffer tied to this configuration is released, and then the thread's configuration
     * is removed, so a reused thread begins its next run with new state.
     */
    protected static void clearThreadLocal(MonitoringConfigurations monitoringConfigurations) {
        QueryConsumer.removeByteBuffer(monitoringConfigurations);
        MMThreadLocal.MONITORINGCONFIGURATIONS.remove();
    }

}
