/*
 * Captures a snapshot of the calling thread's monitoring state into a TreeProperties and hands it
 * to a small shared thread pool as a Mode task. The snapshot is read on the calling thread because
 * the configuration comes from a thread-local, which the pool threads would not see. The
 * client-side flag is checked before the production flag, and these decide which Mode subclass
 * does the work.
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

public class MMThreadPoolExecutor
{
	/**
	 * The queue holds at most 10 waiting tasks. With a fixed pool of 2 threads, an eleventh
	 * pending submission, made while both threads are busy and the queue is full, is passed to
	 * RejectionHandler instead of running.
	 */
	private static final BlockingQueue<Runnable> QUEUE = new LinkedBlockingQueue(10);
	private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(2, 2, 2, TimeUnit.MINUTES, QUEUE, new RejectionHandler());
	private static final Logger LOGGER = Logger.getLogger(MMThreadPoolExecutor.class.getName());

	/**
	 * Must run on the request thread after its MonitoringConfigurations has been set in
	 * MMThreadLocal, since every field below is read from that object. A null zuid becomes -1. A
	 * non-null zuid must parse as a long, or Long.parseLong throws NumberFormatException before
	 * anything is scheduled.
	 */
	public static void scheduleExecution(String reqUri, String zuid)
	{
		TreeProperties treeProperties = new TreeProperties();

		 MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

		 treeProperties.setRequestUri(reqUri);
		 treeProperties.setCompareTreeMap( monitoringConfigurations.getRootNodeMap());
		 treeProperties.setTimeConstraint( monitoringConfigurations.getTimeConstraint());
		 treeProperties.setLevelConstraint(monitoringConfigurations.getLevelConstraint());
		 treeProperties.setZuid(zuid != null ? Long.parseLong(zuid) : -1);
		 treeProperties.setBuffer(QueryConsumer.getByteBuffer(monitoringConfigurations));
		 treeProperties.setQueryCommandList(monitoringConfigurations.getCommandList());
		 treeProperties.setMethodTrackingEnabled(MethodMonitorConfigurationUtil.isMethodTrackingEnabled());
		 treeProperties.setQueryTrackingEnabled(MethodMonitorConfigurationUtil.isQueryTrackingEnabled());
		 // Dividing by 1,000,000 turns a nanosecond count into milliseconds, so 2,500,000 becomes
		 // 2.5.
		 treeProperties.setResponseTimeInMillis(monitoringConfigurations.getResponseTime() / 1000000.0);
		 treeProperties.setMemoryUsed(monitoringConfigurations.getTotalMemoryUsed());
		 treeProperties.setTransactionCount(monitoringConfigurations.getBasicQueryTransactionCounter());
		
		 Mode task = null;

		// Only the client-side path attaches the DataManager store. When both flags are set,
		// client-side wins.
		if(MMThreadLocal.isClientSideEnable())
		{
			treeProperties.setDataStore( DataManager.getInstance() );
			task = new PrestigeMode(treeProperties);
		} 
		else if(MMThreadLocal.isProduction())
		{
			task = new AdminToolProductionImpl(treeProperties);
		}
		else
		{
			task = new AdminToolDevImpl(treeProperties);
		}
		
		if (task != null)
		{
			THREAD_POOL_EXECUTOR.execute(task);
		}
	}
}
