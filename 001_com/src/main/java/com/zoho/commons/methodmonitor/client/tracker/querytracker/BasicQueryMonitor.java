/*
 * Counts queries and adds their SQL time to the current method node, without keeping any per-query
 * detail. Unlike AdvanceQueryMonitor, it holds the start time on the InvocationMetrics node
 * itself, so preExecution and postExecution must resolve to the same node.
 */
package com.zoho.commons.methodmonitor.client.tracker.querytracker;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.tracker.MMTrackerUtil;

public class BasicQueryMonitor extends QueryMonitor {

    @Override
    public void preExecution(String query) {

        MonitoringConfigurations monitoringConfigurations=MMThreadLocal.MONITORINGCONFIGURATIONS.get();

        InvocationMetrics invocationMetrics=MMTrackerUtil.skipDataModificationTrackerInterceptor(monitoringConfigurations);

        // This check runs only when assertions are enabled. Otherwise a null node fails on the
        // next line with a NullPointerException.
        assert invocationMetrics !=null;

        // One field holds the start time per node, so a nested query on the same node would
        // overwrite it.
        invocationMetrics.setBasicQueryStartTimeHolder(System.nanoTime());

    }

    @Override
    public void postExecution() {

        long endTime=System.nanoTime();

        MonitoringConfigurations monitoringConfigurations=MMThreadLocal.MONITORINGCONFIGURATIONS.get();

        InvocationMetrics invocationMetrics=MMTrackerUtil.skipDataModificationTrackerInterceptor(monitoringConfigurations);

        if (invocationMetrics!=null){

            invocationMetrics.incrementQueryCount();

            // The time elapsed since the start set in preExecution is added to the node's SQL
            // time.
            invocationMetrics.updateSqlTime(endTime-invocationMetrics.getBasicQueryStartTimeHolder());

        }
    }
}
