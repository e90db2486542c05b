/*
 * Holds one thread's monitoring state for a request. This covers the class and package filters and
 * the level and time limits that decide what is recorded, the call stack and root map
 * MethodMonitor builds its tree in, and the stacks and command list used for transactions and
 * queries. Getters return the live collections, so callers change the state through them; the call
 * stack and root map have no setters.
 */
package com.zoho.commons.methodmonitor.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class MonitoringConfigurations {

 /**
  * Leaving both filter lists empty lets any method start a tree.
  */
 private List <String> classList = new ArrayList<>();
 private List<String> packageList = new ArrayList<String>();
 private Long levelConstraint = (long) 0;
 /**
  * Milliseconds; the default 0 keeps every child because a duration cut to milliseconds is never
  * negative.
  */
 private Long timeConstraint = (long) 0;
 private boolean monitorRequest = false;
 private Stack<InvocationMetrics> callStack = new Stack<InvocationMetrics>();
 private HashMap<MethodDetailsWrapper,InvocationMetrics> rootNodeMap = new HashMap<>();
 private Stack<TransactionState> transactionStack = new Stack<TransactionState>();
 private Stack<TransactionDetails> suspendStack = new Stack<TransactionDetails>();
 private Stack<QueryDetails> queryStack = new Stack<QueryDetails>();
 /**
  * Stays null until addCommand or setCommandDetails is called, so getCommandList can return null.
  */
 private List<Object> commandList;
 private int queryIndexItr = 0;
 /**
  * Holds the constructor's start nanoTime until endOfRequest replaces it with the elapsed
  * nanoseconds.
  */
 private Long  responseTime ;

 public MonitoringConfigurations(){
	 setResponseTime(System.nanoTime());
 }

 public List<String> getClassList() {
	return classList;
}

public void setClassList(List<String> classList) {
	this.classList = classList;
}

public long getTimeConstraint() {
	return timeConstraint;
}

public void setTimeConstraint(long timeConstraint) {
	this.timeConstraint = timeConstraint;
}

public Long getLevelConstraint() {
	return levelConstraint;
}

public void setLevelConstraint(Long levelConstraint) {
	this.levelConstraint = levelConstraint;
}

public List<String> getPackageList() {
	return packageList;
}

public void setPackageList(List<String> packageList) {
	this.packageList = packageList;
}

public boolean isMonitorRequest() {
	return monitorRequest;
}

public void setMonitorRequest(boolean monitorRequest) {
	this.monitorRequest = monitorRequest;
}

public HashMap<MethodDetailsWrapper,InvocationMetrics> getRootNodeMap() {
	return rootNodeMap;
}

public Stack<InvocationMetrics> getCallStack() {
	return callStack;
}


public Stack<TransactionState> getTransactionStack() {
	return transactionStack;
}

public void setTransactionStack(Stack<TransactionState> transactionStack) {
	this.transactionStack = transactionStack;
}

public Stack<QueryDetails> getQueryStack() {
	return queryStack;
}

public void setQueryStack(Stack<QueryDetails> queryStack) {
	this.queryStack = queryStack;
}

public int getQueryIndexItr() {
	return queryIndexItr;
}

public void incrementQueryIndexItr() {
	this.queryIndexItr = queryIndexItr+1;
}
public void setQueryIndexItr(int queryIndexItr) {
	// Adds to the current value rather than replacing it: from 3, passing 2 gives 5.
	this.queryIndexItr += queryIndexItr;
}

public Stack<TransactionDetails> getSuspendStack() {
	return suspendStack;
}

public void setSuspendStack(Stack<TransactionDetails> suspendStack) {
	this.suspendStack = suspendStack;
}

public List getCommandList() {
	return commandList;
}

public void setCommandDetails(List commandDetails) {
	this.commandList = commandDetails;
}
/**
 * Creates the list on first use, so commands accumulate across calls in insertion order.
 */
public void addCommand(Object command){
	if(this.commandList==null){
		this.commandList = new ArrayList<>();
	}
	this.commandList.add(command);
}
public Long getResponseTime() {
	return responseTime;
}

public void setResponseTime(Long responseTime) {
	this.responseTime = responseTime;
}
}
