/*
 * Snapshots the calling thread's monitoring results into a TreeProperties and hands it to a
 * two-thread pool for background processing. The task type follows the MMThreadLocal flags:
 * client-side (prestige) first, then production, otherwise development. The caller's thread-local
 * configuration must already hold the results, since every value is read from it.
 */
package com.zoho.commons.methodmonitor.client.aysnc.mmexecutor;

import com.zoho.commons.agent.methodmonitor.MethodMonitorConfigurationUtil;
import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.QueryConsumer;
import com.zoho.commons.methodmonitor.client.RejectionHandler;
import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.admintool.AdminToolDevImpl;
import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.admintool.AdminToolProductionImpl;
import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.prestige.PrestigeMode;
import com.zoho.commons.methodmonitor.client.dataholder.TreeProperties;
import com.zoho.zohofinance.totido.instrument.devassist.DataManager.DataManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * <pre>
 *      class to schedule job for dev environment, production and prestige.
 * </pre>
 */

public class MMThreadPoolExecutor {

    /**
     * At most ten tasks wait. When both threads are busy and the queue is full, RejectionHandler
     * decides what happens to the new task.
     */
    private static final  BlockingQueue<Runnable> QUEUE = new LinkedBlockingQueue<>(10);

    /**
     * Core and maximum size are both 2, so the pool never runs more than two tasks at once.
     */
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(2, 2,
            2L, TimeUnit.MINUTES, QUEUE, new RejectionHandler());
    private static final Logger LOGGER = Logger.getLogger(MMThreadPoolExecutor.class.getName());

    public static void scheduleExecution(String reqUri,long zuid) {
        TreeProperties treeProperties = new TreeProperties();
        // Values are copied off the thread-local here because the task runs on a pool thread that
        // cannot see this thread's configuration.
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        treeProperties.setRequestUri(reqUri);
        treeProperties.setCompareTreeMap(monitoringConfigurations.getRootNodeMap());
        treeProperties.setTimeConstraint(monitoringConfigurations.getTimeConstraint());
        treeProperties.setLevelConstraint(monitoringConfigurations.getLevelConstraint());
        treeProperties.setZuid(zuid);
        treeProperties.setBuffer(QueryConsumer.getByteBuffer(monitoringConfigurations));
        treeProperties.setQueryCommandList(monitoringConfigurations.getCommandList());
        treeProperties.setMethodTrackingEnabled(MethodMonitorConfigurationUtil.isMethodTrackingEnabled());
        treeProperties.setQueryTrackingEnabled(MethodMonitorConfigurationUtil.isQueryTrackingEnabled());
        // Dividing by 1E06 turns a value of 2,500,000 into 2.5, the unit the setter names as
        // milliseconds.
        treeProperties.setResponseTimeInMillis((monitoringConfigurations.getResponseTime()) / 1E06);
        treeProperties.setMemoryUsed(monitoringConfigurations.getTotalMemoryUsed());
        treeProperties.setTransactionCount(monitoringConfigurations.getBasicQueryTransactionCounter());
        Mode task = null;
        // Client-side mode takes precedence even in production, and only that mode gets the
        // DataManager store.
        if (MMThreadLocal.isClientSideEnable()) {
            treeProperties.setDataStore(DataManager.getInstance());
            task = new PrestigeMode(treeProperties);
        } else if (MMThreadLocal.isProduction()) {
            task = new AdminToolProductionImpl(treeProperties);
        } else {
            task = new AdminToolDevImpl(treeProperties);
        }
        if (task != null) {
            THREAD_POOL_EXECUTOR.execute(task);
        }
    }
}
