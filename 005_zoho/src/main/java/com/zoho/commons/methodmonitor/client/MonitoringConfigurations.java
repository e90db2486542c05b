/*
 * Holds one request's method-monitoring state, which QueryMonitor reads from MMThreadLocal on each
 * hook. Every hook does nothing unless isMonitorRequest is true. The transaction, suspend and
 * query stacks hold work that is still open, so that a begin, suspend or pre-query call can later
 * be matched by its closing call. Finished TransactionState and QueryDetails records are appended
 * to the command list in the order they complete. queryIndexItr is a running character offset into
 * the query text captured for the request.
 */
package com.zoho.commons.methodmonitor.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class MonitoringConfigurations {

   private List<String> classList = new ArrayList<String>();
   private List<String> packageList = new ArrayList<String>();
   private Long levelConstraint = 0L;
   private Long timeConstraint = 0L;
   private boolean monitorRequest = false;
   /**
    * Current method frames. QueryMonitor credits each query and transaction to the top frame, or
    * to the frame beneath it when the top frame is DataModificationTrackerInterceptor.
    */
   private Stack<InvocationMetrics> callStack = new Stack<InvocationMetrics>();
   private HashMap<MethodDetailsWrapper,InvocationMetrics> rootNodeMap = new HashMap<MethodDetailsWrapper,InvocationMetrics>();
   private Stack<TransactionState> transactionStack = new Stack<TransactionState>();
   private Stack<TransactionDetails> suspendStack = new Stack<TransactionDetails>();
   private Stack<QueryDetails> queryStack = new Stack<QueryDetails>();
   /**
    * Stays null until addCommand or setCommandDetails runs, so getCommandList returns null for a
    * request that recorded nothing.
    */
   private List<Object> commandList;
   /**
    * Sum of the lengths of all queries seen so far, so each new QueryDetails starts where the
    * previous query's text ended.
    */
   private int queryIndexItr = 0;


   public List<String> getClassList() {
      return this.classList;
   }

   public void setClassList( List<String> classList ) {
      this.classList = classList;
   }



   public long getTimeConstraint() {
      return this.timeConstraint;
   }

   public void setTimeConstraint( long timeConstraint ) {
      this.timeConstraint = timeConstraint;
   }



   public Long getLevelConstraint() {
      return this.levelConstraint;
   }

   public void setLevelConstraint( Long levelConstraint ) {
      this.levelConstraint = levelConstraint;
   }



   public List<String> getPackageList() {
      return this.packageList;
   }

   public void setPackageList(List<String> packageList) {
      this.packageList = packageList;
   }



   public boolean isMonitorRequest() {
      return monitorRequest;
   }

   public void setMonitorRequest( boolean monitorRequest ) {
      this.monitorRequest = monitorRequest;
   }



   public HashMap<MethodDetailsWrapper,InvocationMetrics> getRootNodeMap() {
      return this.rootNodeMap;
   }

   public Stack<InvocationMetrics> getCallStack() {
      return this.callStack;
   }

   public Stack<TransactionState> getTransactionStack() {
      return this.transactionStack;
   }

   public void setTransactionStack( Stack<TransactionState> transactionStack ) {
      this.transactionStack = transactionStack;
   }

   public Stack<QueryDetails> getQueryStack() {
      return this.queryStack;
   }

   public void setQueryStack( Stack<QueryDetails> queryStack ) {
      this.queryStack = queryStack;
   }

   public int getQueryIndexItr() {
      return this.queryIndexItr;
   }

   public void incrementQueryIndexItr() {
      this.queryIndexItr++;
   }

   /**
    * Adds the argument to the current offset rather than replacing it: with the offset at 10, a
    * call with 5 leaves 15.
    */
   public void setQueryIndexItr( int queryIndexItr ) {
      this.queryIndexItr += queryIndexItr;
   }

   public Stack<TransactionDetails> getSuspendStack() {
      return this.suspendStack;
   }

   public void setSuspendStack( Stack<TransactionDetails> suspendStack ) {
      this.suspendStack = suspendStack;
   }

   public List getCommandList() {
      return this.commandList;
   }

   public void setCommandDetails( List commandDetails ) {
      this.commandList = commandDetails;
   }

   /**
    * Creates the list on first use. Entries keep insertion order, which is the order in which
    * queries and transactions finished.
    */
   public void addCommand( Object command ) {
      if ( this.commandList == null ) {
         this.commandList = new ArrayList<Object>();
      }
      this.commandList.add( command );
   }

}
