/*
 * Holds one node of a call tree: the method, its call count, its total duration in nanoseconds, a
 * start time, and child nodes keyed by the called method. Child lookup depends on the equals and
 * hashCode of MethodDetailsWrapper.
 */
package com.zoho.commons.methodmonitor.client;

import java.util.ArrayList;
import java.util.HashMap;

public class InvocationMetrics  {
	
	private MethodDetailsWrapper methodObj;
	private int callCount;
	private long callDurationInNanos;
	private Long startTime;
	private HashMap<MethodDetailsWrapper,InvocationMetrics> childmethodDetailsvsMetrics;
	
	
	public InvocationMetrics(){
		// The count starts at 1, so a new node already counts one call.
		this.callCount=1;
		this.callDurationInNanos=0;
		this.childmethodDetailsvsMetrics = new HashMap<MethodDetailsWrapper,InvocationMetrics>();
	}
	
	public double getCallDuration() {
		return callDurationInNanos;
	}
	
	/**
	 * Each call adds to the running total rather than replacing it, so 200 followed by 300 leaves
	 * 500.
	 */
	public void setCallDuration(long callDuration) {
		this.callDurationInNanos += callDuration;
	}
	
	public int getCallCount() {
		return callCount;
	}
	
	public void increamentCallCount() {
		this.callCount++;
	}
	
	public InvocationMetrics getChildmethodMetrics(MethodDetailsWrapper methodObj){
		return this.childmethodDetailsvsMetrics.get(methodObj);
	}
	
	public void putChildmethodMetrics(MethodDetailsWrapper methodObj, InvocationMetrics metrics){
		// The first metrics stored for a method are kept, and a later put with the same key is
		// ignored.
		this.childmethodDetailsvsMetrics.putIfAbsent(methodObj, metrics);
	}
	
	public ArrayList<InvocationMetrics> getAllChildmethodsMetrics(){
		// Returns a new list, so changing it does not change the child map.
		return new ArrayList<InvocationMetrics>(this.childmethodDetailsvsMetrics.values());
	}
	
	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public MethodDetailsWrapper getMethodObj() {
		return methodObj;
	}

	public void setMethodObj(MethodDetailsWrapper methodObj) {
		this.methodObj = methodObj;
	}
	
}
