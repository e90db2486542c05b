/*
 * Records each SQL query in detail for the thread's monitoring run. preExecution creates a
 * QueryDetail holding the query's byte range, start time and mapped method, and pushes it on the
 * query stack. It also sends the query text to the "methodMonitor" producer. postExecution pops
 * that detail and sets its duration. It then files the detail either as a plain command or under
 * the innermost open transaction, and adds the count and SQL time to the nearest method that is
 * not skipped. Calls must pair in LIFO order for nested queries.
 */
package com.zoho.commons.methodmonitor.client.tracker.querytracker;

import com.adventnet.sas.ds.SASThreadLocal;
import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.MonitoringConfigurations;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.QueryDetail;
import com.zoho.commons.methodmonitor.client.dataholder.TransactionDetails;
import com.zoho.commons.methodmonitor.client.dataholder.TransactionState;
import com.zoho.commons.methodmonitor.client.tracker.MMTrackerUtil;
import com.zoho.commons.queue.producer.Producer;

import java.nio.charset.StandardCharsets;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdvanceQueryMonitor extends  QueryMonitor {

    private static final Logger LOGGER= Logger.getLogger(AdvanceQueryMonitor.class.getName());

    public void preExecution(String query){

        MonitoringConfigurations monitoringConfigurations=MMThreadLocal.MONITORINGCONFIGURATIONS.get();

        // The index and length count UTF-8 bytes, as DirectBufferWrapper stores them. An empty
        // query passes -1 as the second index.
        int queryLength = query.getBytes(StandardCharsets.UTF_8).length;
        QueryDetail queryDetails= new QueryDetail(monitoringConfigurations.getQueryIndexItr(), queryLength-1, System.nanoTime(), MMTrackerUtil.getQueryMappingMethod(monitoringConfigurations));

        // The next query's start index is taken from this stored value.
        monitoringConfigurations.setQueryIndexItr(queryLength);

        // A failure to read the user ID or cluster IP is only logged, and the query is still
        // tracked without them.
        try{

            queryDetails.setSasId(SASThreadLocal.getUserId());

            queryDetails.setClusterIp(SASThreadLocal.getClusterIp());

        }catch (Exception e){

            LOGGER.log(Level.SEVERE,"Exception in setting clusterip and sasid for query",e);
        }

        // The detail is pushed before the producer send, so it reaches the stack even when the
        // send fails.
        monitoringConfigurations.getQueryStack().add(queryDetails);

        try {

            Producer.getInstance("methodMonitor").send(monitoringConfigurations,query);

        }catch (Exception e){

            LOGGER.log(Level.SEVERE,"Exception ",e);

        }
    }

    public void postExecution(){

        long currentTime=System.nanoTime();

        MonitoringConfigurations monitoringConfigurations=MMThreadLocal.MONITORINGCONFIGURATIONS.get();

        // This takes the most recent preExecution's detail, so an unmatched postExecution would
        // take the wrong query's record.
        QueryDetail queryDetail=(QueryDetail) monitoringConfigurations.getQueryStack().pop();

        long sqlTime= currentTime - queryDetail.getStartTime();

        queryDetail.setQueryDuration(sqlTime);

        Stack<TransactionState> transactionStack=monitoringConfigurations.getTransactionStack();

        // With no open transaction, the query is recorded as a standalone command.
        if (transactionStack.isEmpty()){

            monitoringConfigurations.addCommand(queryDetail);

        }
        else {
            TransactionState transactionState=transactionStack.peek();

            TransactionDetails transactionDetails=transactionState.getTransactionDetails();

            // -1 means this transaction state has no queries yet, so its start index is set once,
            // from the transaction details, on its first query.
            if (transactionState.getQueryFromIndex()== -1){
                transactionState.setQueryFromIndex(transactionDetails.getFromIndexForTxnState());
            }

            // Each query in the transaction moves the state's end index to the position returned
            // for the query just added.
            int endIndex=transactionDetails.addQueryDetails(queryDetail);

            transactionState.setQueryToIndex(endIndex);
        }

        // The count and time go to the nearest method that is not skipped. When none is found, the
        // query is still kept in the command or transaction lists.
        InvocationMetrics invocationMetrics=MMTrackerUtil.findNonSkippableMethod(monitoringConfigurations);

        if (invocationMetrics!=null){

            invocationMetrics.incrementQueryCount();

            invocationMetrics.updateSqlTime(sqlTime);

        }

    }

}
