package com.zoho.commons.methodmonitor.client.tracker.methodtracker;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;

import java.util.Stack;

/**
 * Updates cache counters on the innermost tracked method of the current thread's call stack.
 */
public class CacheMonitor {

	private static CacheMonitor cacheMonitor = null;
	private CacheMonitor() {
		
	}
	
	public static CacheMonitor getInstance() {
		if (cacheMonitor == null) {
			cacheMonitor = new CacheMonitor();
		}
		return cacheMonitor;
	}
	
	/**
	 * The Method is used to increment the cache get count in current node.
	 */
	public void incrementCacheGetCount() {
		Stack<InvocationMetrics> stack;
		// A no-op when no tracked method is running on this thread, i.e. the stack is empty.
		if (!(stack = MMThreadLocal.MONITORINGCONFIGURATIONS.get().getCallStack()).isEmpty()) {
			stack.peek().incrementCurrentCacheGetCount();
		}
	}
	
	
	/**
	 * The Method is used to increment the cache put count in current node.
	 */
	public void incrementCachePutCount() {
		Stack<InvocationMetrics> stack;
		if (!(stack = MMThreadLocal.MONITORINGCONFIGURATIONS.get().getCallStack()).isEmpty()) {
			stack.peek().incrementCurrentCachePutCount();
		}
	}
	
	/**
	 * <p>
	 * The Method is used to finish the cache operation counts in current node
	 * </p>
	 */
	public void postExecution() {
		// Finalises counts for the top node only. Nothing happens on an empty stack.
		Stack<InvocationMetrics> stack = MMThreadLocal.MONITORINGCONFIGURATIONS.get().getCallStack();
		if (!stack.isEmpty()) {
			stack.peek().postInvocationCacheOperations();
		}
	}
}
