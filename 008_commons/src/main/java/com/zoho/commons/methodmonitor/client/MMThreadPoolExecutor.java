/*
 * Copies the calling thread's monitoring data into a TreeProperties and queues a storage task for
 * it on a shared two-thread pool. Reading MMThreadLocal here, on the request thread, lets the pool
 * thread work without that thread-local state. The task type follows the flags: PrestigeMode when
 * client-side is enabled, otherwise AdminToolProductionImpl in production, otherwise
 * AdminToolDevImpl.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.agent.Transformer;
import com.zoho.zohofinance.totido.instrument.devassist.DataManager.DataManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class MMThreadPoolExecutor {
    
    private static final BlockingQueue<Runnable> QUEUE  = new LinkedBlockingQueue<>(10);
    /**
     * At most two threads and ten waiting tasks; any task beyond that goes to RejectionHandler.
     */
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(2 , 2, 2,TimeUnit.MINUTES,QUEUE, new RejectionHandler());
    private static final Logger LOGGER = Logger.getLogger(MMThreadPoolExecutor.class.getName());
    
    static void scheduleExecution (String reqUri, String zuid, boolean enableLevelConstraint) {
        TreeProperties treeProperties = new TreeProperties();
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
        treeProperties.setRequestUri(reqUri);
        treeProperties.setCompareTreeMap(monitoringConfigurations.getRootNodeMap());
        treeProperties.setEnableLevelConstraint(enableLevelConstraint);
        treeProperties.setLevelConstraint(monitoringConfigurations.getLevelConstraint());
        // Long.valueOf throws NumberFormatException for a null or non-numeric zuid, before any
        // task is queued.
        treeProperties.setZuid(Long.valueOf(zuid));
        treeProperties.setBuffer(QueryConsumer.getByteBuffer(monitoringConfigurations));
        treeProperties.setQueryCommandList(monitoringConfigurations.getCommandList());
        treeProperties.setMethodTrackingEnabled(Transformer.isMethodTrackingEnabled());
        treeProperties.setQueryTrackingEnabled(Transformer.isQueryTrackingEnabled());
        // Converts nanoseconds to milliseconds: 2,500,000 gives 2.5.
        treeProperties.setResponseTimeInMillis(monitoringConfigurations.getResponseTime()/1000000.0);
        Mode task = null;
        if(MMThreadLocal.isClientSideEnable()) {
            treeProperties.setDataStore(DataManager.getInstance());
            task = new PrestigeMode(treeProperties);
        } else if(MMThreadLocal.isProduction()) {
            task = new AdminToolProductionImpl(treeProperties);
        }
        else {
            task = new AdminToolDevImpl(treeProperties);
        }
        if(task != null) {
            THREAD_POOL_EXECUTOR.execute(task);
        }
    }
}
