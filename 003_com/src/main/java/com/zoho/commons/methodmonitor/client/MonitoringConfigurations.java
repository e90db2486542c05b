/*
 * Holds the monitoring state of one request, which its code reads and updates while the request
 * runs. That state covers class and package filters, level and time limits for the tree, stacks of
 * call metrics, transactions, suspended transactions and queries, a map of root nodes, an ordered
 * command list, and counters for response time, memory and transactions. The constructor records
 * System.nanoTime() and the bytes the current thread has allocated so far, so it must be created
 * on the thread it measures. MMThreadPoolExecutor reads the instance through MMThreadLocal and
 * copies its values into a TreeProperties when it schedules tree building.
 */
package com.zoho.commons.methodmonitor.client;

import com.sun.management.ThreadMXBean;
import com.zoho.commons.methodmonitor.client.consumer.MMConsumerType;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.commons.methodmonitor.client.dataholder.QueryDetail;
import com.zoho.commons.methodmonitor.client.dataholder.TransactionDetails;
import com.zoho.commons.methodmonitor.client.dataholder.TransactionState;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class MonitoringConfigurations
{
	private List<String> classList;

	private List<String> packageList;

	/**
	 * Largest number of children kept per node when the tree is built; -1 by default, and when
	 * this and timeConstraint are both zero or below, every child is kept.
	 */
	private long levelConstraint;

	/**
	 * Smallest child duration, in milliseconds, that a node needs to be kept; Mode divides
	 * nanosecond call durations by 1e6 before comparing.
	 */
	private long timeConstraint;

	private boolean monitorRequest;

	private Stack<InvocationMetrics> callStack;
	private HashMap<MethodDetailsWrapper, InvocationMetrics> rootNodeMap;
	private Stack<TransactionState> transactionStack;

	private Stack<TransactionDetails> suspendStack;
	private Stack<QueryDetail> queryStack;

	/**
	 * Stays null until addCommand or setCommandDetails runs, so getCommandList can return null;
	 * Mode.getQueryCommandArray returns null in that case.
	 */
	private List<Object> commandList;
	private AtomicInteger queryIndexItr;

	/**
	 * Starts as the System.nanoTime() value taken at construction; the scheduler divides whatever
	 * is stored here by 1e6 and reports it as milliseconds.
	 */
	private long responseTime;
	/**
	 * Plain int field, raised by one on each incrementBasicQueryTransactionCount call with no
	 * synchronisation.
	 */
	private int basicQueryTransactionCounter;
	/**
	 * Stays -1 until setTotalMemoryUsed is called.
	 */
	private long totalMemoryUsed = -1;
	/**
	 * Bytes the creating thread had allocated at construction, kept as a baseline.
	 */
	private long startMemoryAllocated;
	public ThreadMXBean threadMXBean;
	/**
	 * Id of the thread that built this object; allocation figures are read for this id.
	 */
	public long threadID;

	private boolean isLiveRequest = false;

	/**
	 * Consumer that the captured tree is handed to, if any
	 */
	private MMConsumerType externalConsumer = null;

	/**
	 * Context to be associated with the tree
	 */
	private String consumerContext = null;

	public MonitoringConfigurations()
	{
		this.classList = new ArrayList<>();
		this.packageList = new ArrayList<>();
		this.levelConstraint = -1;
		this.timeConstraint = -1;
		this.monitorRequest = false;
		this.callStack = new Stack<>();
		this.rootNodeMap = new HashMap<>();
		this.transactionStack = new Stack<>();
		this.suspendStack = new Stack<>();
		this.queryIndexItr = new AtomicInteger(0);
		setResponseTime(System.nanoTime());
		this.queryStack = new Stack<>();
		// Cast to the com.sun.management variant because only that interface offers
		// getThreadAllocatedBytes.
		threadMXBean = (ThreadMXBean) ManagementFactory.getThreadMXBean();
		threadID = Thread.currentThread().getId();
		startMemoryAllocated = threadMXBean.getThreadAllocatedBytes(threadID);
	}

	public List<String> getClassList()
	{
		return classList;
	}

	public void setClassList(List<String> classList)
	{
		this.classList = classList;
	}

	public long getTimeConstraint()
	{
		return timeConstraint;
	}

	public void setTimeConstraint(long timeConstraint)
	{
		this.timeConstraint = timeConstraint;
	}

	public long getLevelConstraint()
	{
		return levelConstraint;
	}

	public void setLevelConstraint(long levelConstraint)
	{
		this.levelConstraint = levelConstraint;
	}

	public List<String> getPackageList()
	{
		return packageList;
	}

	public void setPackageList(List<String> packageList)
	{
		this.packageList = packageList;
	}

	public boolean isMonitorRequest()
	{
		return monitorRequest;
	}

	public void setMonitorRequest(boolean monitorRequest)
	{
		this.monitorRequest = monitorRequest;
	}

	public HashMap<MethodDetailsWrapper, InvocationMetrics> getRootNodeMap()
	{
		return rootNodeMap;
	}

	public void setRootNodeMap(HashMap<MethodDetailsWrapper, InvocationMetrics> rootNodeMap)
	{
		this.rootNodeMap = rootNodeMap;
	}

	public Stack<InvocationMetrics> getCallStack()
	{
		return callStack;
	}

	public Stack<TransactionState> getTransactionStack()
	{
		return transactionStack;
	}

	public void setTransactionStack(Stack<TransactionState> transactionStack)
	{
		this.transactionStack = transactionStack;
	}

	public Stack<QueryDetail> getQueryStack()
	{
		return this.queryStack;
	}

	/**
	 * Replaces the whole queryStack that getQueryStack returns.
	 */
	public void setBasicQueryStack(Stack<QueryDetail> queryStack)
	{
		this.queryStack = queryStack;
	}

	public int getQueryIndexItr()
	{
		return this.queryIndexItr.get();
	}

	/**
	 * Adds the argument to the current value rather than replacing it: a value of 10 followed by
	 * setQueryIndexItr(5) leaves 15.
	 */
	public void setQueryIndexItr(int queryIndexItr)
	{
		this.queryIndexItr.addAndGet(queryIndexItr);
	}

	public Stack<TransactionDetails> getSuspendStack()
	{
		return suspendStack;
	}

	public void setSuspendStack(Stack<TransactionDetails> suspendStack)
	{
		this.suspendStack = suspendStack;
	}

	public List getCommandList()
	{
		return commandList;
	}

	public void setCommandDetails(List commandDetails)
	{
		this.commandList = commandDetails;
	}

	public void addCommand(Object command)
	{
		// Creates the list on first use, so commands are kept in the order they were added.
		if(this.commandList == null)
		{
			this.commandList = new ArrayList<>();
		}
		this.commandList.add(command);
	}

	public long getResponseTime()
	{
		return responseTime;
	}

	public void setResponseTime(long responseTime)
	{
		this.responseTime = responseTime;
	}

	public long getTotalMemoryUsed() {
		return totalMemoryUsed;
	}

	public void setTotalMemoryUsed(long totalMemoryUsed) {
		this.totalMemoryUsed = totalMemoryUsed;
	}

	public long getStartMemoryAllocated() {
		return startMemoryAllocated;
	}

	public void setStartMemoryAllocated(final long startMemoryAllocated) {
		this.startMemoryAllocated = startMemoryAllocated;
	}

	public void incrementBasicQueryTransactionCount()
	{
		basicQueryTransactionCounter ++;
	}

	public int getBasicQueryTransactionCounter()
	{
		return basicQueryTransactionCounter;
	}
  
	public boolean isLiveRequest() 
	{
		return isLiveRequest;
	}

	public void setLiveRequestStatus(boolean isLiveRequest)
	{
		this.isLiveRequest = isLiveRequest;
	}

	public MMConsumerType getExternalConsumer()
	{
		return externalConsumer;
	}

	public void setExternalConsumer(MMConsumerType externalConsumer)
	{
		this.externalConsumer = externalConsumer;
	}

	public boolean hasExternalConsumer()
	{
		return externalConsumer != null;
	}

	public String getConsumerContext()
	{
		return consumerContext;
	}

	public void setConsumerContext(String consumerContext)
	{
		this.consumerContext = consumerContext;
	}
}
