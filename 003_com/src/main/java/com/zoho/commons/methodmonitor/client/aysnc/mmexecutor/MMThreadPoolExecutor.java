/*
 * Turns the current thread's monitoring state into a TreeProperties snapshot and hands a Mode task
 * to a small fixed pool to process off the request thread. scheduleExecution reads
 * MonitoringConfigurations from MMThreadLocal, so it must run on the thread that collected the
 * data and before that state is cleared. It copies the root-node map, the limits, the query
 * buffer, the command list and the counters, then picks one Mode subclass.
 */
package com.zoho.commons.methodmonitor.client.aysnc.mmexecutor;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.QueryConsumer;
import com.zoho.commons.methodmonitor.client.RejectionHandler;
import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.admintool.AdminToolDevImpl;
import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.admintool.AdminToolProductionImpl;
import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.consumer.ExternalConsumerMode;
import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.prestige.PrestigeMode;
import com.zoho.commons.methodmonitor.client.dataholder.TreeProperties;
import com.zoho.duk.instrument.bytebuddy.methodmonitor.util.MethodMonitorConfigurationUtil;
import com.zoho.zohofinance.totido.instrument.devassist.DataManager.DataManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class MMThreadPoolExecutor {
    /**
     * Bounded to 10 waiting tasks; with both pool threads busy and this queue full, new tasks go
     * to RejectionHandler.
     */
    private static final BlockingQueue<Runnable> QUEUE = new LinkedBlockingQueue<>(10);
    /**
     * Core and maximum size are both 2, so the pool never grows past two threads, and the
     * two-minute keep-alive only matters for threads above the core size.
     */
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(2, 2, 2, TimeUnit.MINUTES, QUEUE,
                    new RejectionHandler());
    private static final Logger LOGGER = Logger.getLogger(MMThreadPoolExecutor.class.getName());

    public static void scheduleExecution(String reqUri, long zuid) {
        TreeProperties treeProperties = new TreeProperties();
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

        treeProperties.setRequestUri(reqUri);
        treeProperties.setCompareTreeMap(monitoringConfigurations.getRootNodeMap());
        treeProperties.setTimeConstraint(monitoringConfigurations.getTimeConstraint());
        treeProperties.setLevelConstraint(monitoringConfigurations.getLevelConstraint());
        treeProperties.setZuid(zuid);
        // The query text is carried as a buffer built by QueryConsumer; Mode later reads each
        // query back from it by offset and length.
        treeProperties.setBuffer(QueryConsumer.getByteBuffer(monitoringConfigurations));
        treeProperties.setQueryCommandList(monitoringConfigurations.getCommandList());
        treeProperties.setMethodTrackingEnabled(MethodMonitorConfigurationUtil.isMethodTrackingEnabled());
        treeProperties.setQueryTrackingEnabled(MethodMonitorConfigurationUtil.isQueryTrackingEnabled());
        // Nanoseconds to milliseconds
        treeProperties.setResponseTimeInMillis(monitoringConfigurations.getResponseTime() / 1e6);
        treeProperties.setMemoryUsed(monitoringConfigurations.getTotalMemoryUsed());
        treeProperties.setTransactionCount(monitoringConfigurations.getBasicQueryTransactionCounter());
        treeProperties.setLiveRequest(monitoringConfigurations.isLiveRequest());
        treeProperties.setExternalConsumer(monitoringConfigurations.getExternalConsumer());
        treeProperties.setConsumerContext(monitoringConfigurations.getConsumerContext());
        
        Mode task = null;

        // Order decides the mode: an external consumer wins over client-side mode, client-side
        // wins over production, and development is the fallback.
        if (treeProperties.getExternalConsumer() != null)
        {
            task = new ExternalConsumerMode(treeProperties);
        }
        else if (MMThreadLocal.isClientSideEnable())
        {
            // Only the client-side mode is given the DataManager store.
            treeProperties.setDataStore(DataManager.getInstance());
            task = new PrestigeMode(treeProperties);
        }
        else if (MMThreadLocal.isProduction()) {
            task = new AdminToolProductionImpl(treeProperties);
        }
        else {
            task = new AdminToolDevImpl(treeProperties);
        }
        if (task != null) {
            // Runs on a pool thread, so each task works only from the TreeProperties snapshot.
            THREAD_POOL_EXECUTOR.execute(task);
        }
    }
}
