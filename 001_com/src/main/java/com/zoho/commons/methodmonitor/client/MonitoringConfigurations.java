/*
 * Mutable per-thread monitoring state: filter settings (class and package lists, level and time
 * constraints, monitor flag), stacks for method calls, transactions, suspended transactions and
 * queries, a root-node map, counters, a command list, and time and memory baselines. The
 * constructor records System.nanoTime and the constructing thread's allocated bytes, so each new
 * instance starts a fresh measurement for that thread. Getters hand back the live collections, so
 * callers that push or pop through them change this object directly.
 */
package com.zoho.commons.methodmonitor.client;

import com.sun.management.ThreadMXBean;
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

public class MonitoringConfigurations {

    private List<String> classList = new ArrayList<>();
    private List<String> packageList = new ArrayList<>();
    /**
     * Both constraints stay -1 unless a caller sets them; the cookie path sets them only when no
     * class or package list is given.
     */
    private long levelConstraint = -1L;
    private long timeConstraint = -1L;
    private boolean monitorRequest = false;

    private Stack<InvocationMetrics> callStack = new Stack<>();
    private HashMap<MethodDetailsWrapper, InvocationMetrics> rootNodeMap = new HashMap<>();

    private Stack<TransactionState> transactionStack = new Stack<>();
    private Stack<TransactionDetails> suspendStack = new Stack<>();

    /**
     * Created in the constructor rather than at declaration; setBasicQueryStack can replace it.
     */
    private Stack<QueryDetail> queryStack;
	
	
    /**
     * Starts at 0 and moves only through incrementQueryIndexItr and setQueryIndexItr, both of
     * which add to it.
     */
    private int queryIndexItr = 0;
    /**
     * Holds the System.nanoTime reading from construction until setResponseTime overwrites it;
     * nanoTime has an arbitrary origin, so the value means something only as a difference.
     */
    private long responseTime;
    private int basicQueryTransactionCounter;
    private long startMemoryAllocated;
    /**
     * Stays -1 until setTotalMemoryUsed is called.
     */
    private long totalMemoryUsed = -1L;
    public ThreadMXBean threadMXBean;
    /**
     * Id of the thread that built this object; the starting allocated-bytes reading is taken for
     * this thread, not for whichever thread later uses the object.
     */
    public long threadID;
    
    /**
     * Null until addCommand or setCommandDetails runs, so getCommandList can return null.
     */
    private List<Object> commandList;

    /**
     * @return the classList
     */
    public List<String> getClassList() {
        return classList;
    }

    /**
     * @param classList the classList to set
     */
    public void setClassList(List<String> classList) {
        this.classList = classList;
    }

    /**
     * @return the timeConstraint
     */
    public long getTimeConstraint() {
        return timeConstraint;
    }

    /**
     * @param timeConstraint the timeConstraint to set
     */
    public void setTimeConstraint(long timeConstraint) {
        this.timeConstraint = timeConstraint;
    }

    public long getLevelConstraint() {
        return levelConstraint;
    }

    /**
     * @param levelConstraint the levelConstraint to set
     */
    public void setLevelConstraint(long levelConstraint) {
        this.levelConstraint = levelConstraint;
    }

    /**
     * @return the packageList
     */
    public List<String> getPackageList() {
        return packageList;
    }

    /**
     * @param packageList the packageList to set
     */
    public void setPackageList(List<String> packageList) {
        this.packageList = packageList;
    }

    /**
     * @return the monitorRequest
     */
    public boolean isMonitorRequest() {
        return monitorRequest;
    }

    /**
     * @param monitorRequest the monitorRequest to set
     */
    public void setMonitorRequest(boolean monitorRequest) {
        this.monitorRequest = monitorRequest;
    }

    /**
     * @return the rootNodeMap
     */
    public HashMap<MethodDetailsWrapper, InvocationMetrics> getRootNodeMap() {
        return rootNodeMap;
    }

    /**
     * @param rootNodeMap the rootNodeMap to set
     */
    public void setRootNodeMap(HashMap<MethodDetailsWrapper, InvocationMetrics> rootNodeMap) {
        this.rootNodeMap = rootNodeMap;
    }

    /**
     * @return the callStack
     */
    public Stack<InvocationMetrics> getCallStack() {
        return callStack;
    }

    /**
     * @return the transactionStack
     */
    public Stack<TransactionState> getTransactionStack() {
        return transactionStack;
    }

    /**
     * @param transactionStack the transactionStack to set
     */
    public void setTransactionStack(Stack<TransactionState> transactionStack) {
        this.transactionStack = transactionStack;
    }

    /**
     * @return the queryStack
     */
    public Stack<QueryDetail> getQueryStack() {
        return queryStack;
    }

    /**
     * @param queryStack the queryStack to set
     */
    public void setBasicQueryStack(Stack<QueryDetail> queryStack) {
        this.queryStack = queryStack;
    }

    /**
     * @return the queryIndexItr
     */
    public int getQueryIndexItr() {
        return queryIndexItr;
    }

    public void incrementQueryIndexItr() {
        this.queryIndexItr++;
    }

    /**
     * @param queryIndexItr the amount to add to queryIndexItr
     */
    public void setQueryIndexItr(int queryIndexItr) {
        // Adds rather than assigns: with the counter at 3, setQueryIndexItr(2) leaves it at 5.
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

    public void setCommandDetails (List commandDetails) {
        this.commandList = commandDetails;
    }

    public void addCommand(Object command) {
        // Creates the list on first use, so commands added before any setCommandDetails call go
        // into a new ArrayList.
        if (commandList == null) {
            commandList = new ArrayList<>();
        }
        commandList.add(command);
    }

    public MonitoringConfigurations() {
        setResponseTime(System.nanoTime());
        queryStack = new Stack<>();
        threadMXBean = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        threadID = Thread.currentThread().getId();
        // ThreadMXBean returns -1 when allocated-memory measurement is disabled, so this baseline
        // can be -1.
        startMemoryAllocated = threadMXBean.getThreadAllocatedBytes(threadID);
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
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

    public void setStartMemoryAllocated(long startMemoryAllocated) {
        this.startMemoryAllocated = startMemoryAllocated;
    }

    public void incrementBasicQueryTransactionCount() {
        // Starts at 0 and has no reset or setter, so it only grows for the life of this object.
        this.basicQueryTransactionCounter++;
    }

    public int getBasicQueryTransactionCounter () {
        return this.basicQueryTransactionCounter;
    }
}
