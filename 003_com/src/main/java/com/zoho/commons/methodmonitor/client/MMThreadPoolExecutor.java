/*
 * Turns the calling thread's monitoring data for one request into a background task and hands it
 * to a small shared pool. The configuration is read from MMThreadLocal on the caller's thread,
 * copied into a TreeProperties, and then processed by one of three Mode implementations on a
 * worker thread.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.agent.methodmonitor.MethodMonitorConfigurationUtil;
import com.zoho.zohofinance.totido.instrument.devassist.DataManager.DataManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class MMThreadPoolExecutor
{
	private static final BlockingQueue<Runnable> QUEUE = new LinkedBlockingQueue<>(10);
	/**
	 * Two fixed threads with a queue of ten: while two tasks run and ten wait, the thirteenth goes
	 * to RejectionHandler.
	 */
	private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(2, 2, 2L, TimeUnit.MINUTES, QUEUE, new RejectionHandler());


	private static final Logger LOGGER = Logger.getLogger(MMThreadPoolExecutor.class.getName());

	static void scheduleExecution(String reqUri, String zuid, boolean enableLevelConstraint) {

		TreeProperties treeProperties = new TreeProperties();
		// Read here because a ThreadLocal value is visible only on this thread, not on the pool's
		// workers.
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();
		treeProperties.setRequestUri(reqUri);
		treeProperties.setCompareTreeMap(monitoringConfigurations.getRootNodeMap());
		treeProperties.setEnableLevelConstraint(enableLevelConstraint);
		treeProperties.setLevelConstraint(monitoringConfigurations.getLevelConstraint());
		// Long.valueOf throws NumberFormatException when zuid is null or not numeric, and no task
		// is scheduled.
		treeProperties.setZuid(Long.valueOf(zuid));
		treeProperties.setBuffer(QueryConsumer.getByteBuffer(monitoringConfigurations));
		treeProperties.setQueryCommandList(monitoringConfigurations.getCommandList());
		treeProperties.setMethodTrackingEnabled(MethodMonitorConfigurationUtil.isMethodTrackingEnabled());
		treeProperties.setQueryTrackingEnabled(MethodMonitorConfigurationUtil.isQueryTrackingEnabled());
		// Divided by 1,000,000, so 2,500,000 becomes 2.5 milliseconds.
		treeProperties.setResponseTimeInMillis(monitoringConfigurations.getResponseTime() / 1000000.0);

		Mode task = null;
		
		// Client-side mode is checked before production, and only that mode gets the data store.
		if(MMThreadLocal.isClientSideEnable()) {
			treeProperties.setDataStore(DataManager.getInstance());
			task = new PrestigeMode(treeProperties);
		}
		else if (MMThreadLocal.isProduction()) {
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
