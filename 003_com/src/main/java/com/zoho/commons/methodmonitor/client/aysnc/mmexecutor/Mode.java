/*
 * Base for the background tasks that turn a captured call tree and a query command list into
 * JSON-ready maps and objects. constructTreeJSON walks the tree recursively through
 * addChildMethodDetails, sorting each node's children by duration, longest first, and filtering
 * them by the level and time limits. As it walks, it adds each node's query count and SQL time to
 * instance fields. getQueryCommandArray serialises standalone queries and transaction segments,
 * reading query text from the shared DirectBufferWrapper and passing each query to an
 * InsightsManager. Static helpers build output file names and shortened URIs.
 */
package com.zoho.commons.methodmonitor.client.aysnc.mmexecutor;

import com.zoho.commons.methodmonitor.client.DirectBufferWrapper;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.commons.methodmonitor.client.dataholder.QueryDetail;
import com.zoho.commons.methodmonitor.client.dataholder.TransactionDetails;
import com.zoho.commons.methodmonitor.client.dataholder.TransactionState;
import com.zoho.commons.methodmonitor.client.dataholder.TreeProperties;
import com.zoho.commons.methodmonitor.client.insights.InsightsManager;
import com.zoho.duk.instrument.bytebuddy.methodmonitor.util.MethodMonitorConfigurationUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Mode implements Runnable {
    private TreeProperties treeProperties;
    private static final Logger LOGGER = Logger.getLogger(Mode.class.getName());
    /**
     * Running totals over every node visited by constructTreeJSON on this instance; they are
     * changed only by that method and the setters.
     */
    private long queryCount;
    private long totalSqlTime;

    public Mode(TreeProperties treeProperties) {
        this.treeProperties = treeProperties;
    }

    /**
     * Builds the fields shared by every node: "package.Class#method", time in milliseconds as a
     * string (2,500,000 ns gives "2.5") and call count; cache counts and memory appear only when
     * their tracking is enabled, and query fields only when the node ran queries.
     */
    protected HashMap<String, Object> getBaseMap(MethodDetailsWrapper methodDetailsObj, InvocationMetrics methodCallTracker) {
        String methodName = methodDetailsObj.getPackageName() + "." + methodDetailsObj.getClassName() + "#" + methodDetailsObj.getMethodName();
        HashMap<String, Object> mapObject = new HashMap<>();
        mapObject.put("methodName", methodName);
        mapObject.put("time", String.valueOf((methodCallTracker.getCallDuration() / 1000000.0)));
        mapObject.put("count", String.valueOf(methodCallTracker.getCallCount()));

        if (MethodMonitorConfigurationUtil.isCacheTrackingEnabled()) {
            mapObject.put("cacheGetCount", String.valueOf(methodCallTracker.getTotalCacheGetCount()));
            mapObject.put("cachePutCount", String.valueOf(methodCallTracker.getTotalCachePutCount()));
        }

        if(MethodMonitorConfigurationUtil.isMemoryTrackingEnabled()){
            // Unlike the other values, memory is stored as the raw value rather than as a string.
            mapObject.put("memoryUsed",methodCallTracker.getTotalMemoryAllocated());
        }
        if (methodCallTracker.getQueryCount() > 0) {
            mapObject.put("queryCount", String.valueOf(methodCallTracker.getQueryCount()));
            mapObject.put("sqlTime", String.valueOf((methodCallTracker.getSqlTimeInNanos() / 1000000.0)));
        }
        return mapObject;
    }


    /**
     * Returns null for a null command list; otherwise it serialises commands in list order and
     * totals queries, SQL time and transactions into local variables, leaving the instance's
     * queryCount and totalSqlTime untouched.
     */
    protected JSONObject getQueryCommandArray(List commandList, DirectBufferWrapper buffer, InsightsManager insightsManager) {
        if (commandList != null) {
            long queryCounter = 0;
            // This local variable shadows the field of the same name, so these sums never reach
            // getTotalSqlTime.
            long totalSqlTime = 0;
            int txnCount = 0;
            JSONObject queryJsonObject = new JSONObject();
            JSONArray commandArray = new JSONArray();
            for (Object command : commandList) {
                if (command instanceof QueryDetail)
                {
                    QueryDetail queryDetail = (QueryDetail) command;
                    JSONObject queryJsonObj = getQueryJSONObject(queryDetail, buffer);
                    commandArray.put(queryJsonObj);
                    insightsManager.collectQueryInsight(queryJsonObj);
                    totalSqlTime += queryDetail.getQueryDuration();
                    queryCounter++;
                }
                else if (command instanceof TransactionState)
                {
                    TransactionState txnState = (TransactionState) command;
                    JSONObject transactionObject = new JSONObject();
                    transactionObject.put("type", "Transaction");
                    transactionObject.put("entryState", txnState.getEntryState().getTxnStateAsInt());
                    transactionObject.put("exitState", txnState.getExitState().getTxnStateAsInt());
                    if (txnState.getMethodAtEntryState() != null)
                    {
                        transactionObject.put("methodAtEntryState", txnState.getMethodAtEntryState());
                    }
                    if (txnState.getMethodAtExitState() != null)
                    {
                        transactionObject.put("methodAtExitState", txnState.getMethodAtExitState());
                    }
                    TransactionDetails transactionDetails = txnState.getTransactionDetails();
                    transactionObject.put("transactionDurationInNanos", transactionDetails.getTransactionDurationInNanos());
                    transactionObject.put("txnNumber", transactionDetails.getTxId());
                    // resumedAt is written only for segments that began by resuming, and suspendAt
                    // only for segments that ended by suspending.
                    if (txnState.getEntryState() == TransactionState.TxnStates.RESUME)
                    {
                        transactionObject.put("resumedAt", txnState.getResumedAt());
                    }
                    if (txnState.getExitState() == TransactionState.TxnStates.SUSPEND)
                    {
                        transactionObject.put("suspendAt", txnState.getSuspendAt());
                    }
                    List<QueryDetail> queryDetails = transactionDetails.getQueryDetails();
                    if (queryDetails != null)
                    {
                        JSONArray queryArray = new JSONArray();
                        // A negative from-index means the segment has no queries of its own: no
                        // QueryDetails array is written and startTransactionInsight is not called,
                        // but endTransactionInsight below still runs.
                        if (txnState.getQueryFromIndex() >= 0)
                        {
                            insightsManager.startTransactionInsight();
                            // Both ends are inclusive: from-index 2 and to-index 4 emit the
                            // transaction's queries at positions 2, 3 and 4.
                            for (int index = txnState.getQueryFromIndex(); index <= txnState.getQueryToIndex(); index++)
                            {
                                QueryDetail queryDetail = queryDetails.get(index);
                                JSONObject queryJsonObj = getQueryJSONObject(queryDetail, buffer);
                                queryArray.put(queryJsonObj);
                                insightsManager.collectQueryInsight(queryJsonObj);
                                totalSqlTime += queryDetail.getQueryDuration();
                                queryCounter++;
                            }
                            transactionObject.put("QueryDetails", queryArray);
                        }
                    }
                    insightsManager.endTransactionInsight(transactionObject);
                    commandArray.put(transactionObject);
                    txnCount++;
                }
            }
            queryJsonObject.put("command", commandArray);
            queryJsonObject.put("queryCount", queryCounter);
            queryJsonObject.put("totalSqlTime", totalSqlTime);
            queryJsonObject.put("txnCount", txnCount);
            queryJsonObject.put("queryInsights", insightsManager.buildInsightsJson());

            return queryJsonObject;
        }
        return null;
    }

    private JSONObject getQueryJSONObject(QueryDetail queryDetail, DirectBufferWrapper buffer)
    {
        JSONObject queryObject = new JSONObject();
        // Query text isn't held on QueryDetail; it is read back from the shared buffer at the
        // recorded index, with a length one more than the recorded query length.
        String query = buffer.get(queryDetail.getQueryIndex(), queryDetail.getQueryLength() + 1);
        queryObject.put("queryString", query);
        queryObject.put("queryDuration", queryDetail.getQueryDuration());
        queryObject.put("type", "Query");
        queryObject.put("sasId", queryDetail.getSasId());
        queryObject.put("clusterIp", queryDetail.getClusterIp());
        if (queryDetail.getMethodName() != null)
        {
            queryObject.put("methodName", queryDetail.getMethodName());
        }
        return queryObject;
    }
       
       
    /**
     * Sorts the given list in place by call duration, longest first, so a level limit keeps the
     * slowest children.
     */
    protected static Iterator<InvocationMetrics> getChildNodesIterator(ArrayList<InvocationMetrics> methodList) {
        Comparator<InvocationMetrics> comp = Comparator.comparing(InvocationMetrics::getCallDuration);
        methodList.sort(comp.reversed());
        return methodList.iterator();
    }
       

    /**
     * Uses the last path segment, ignoring one trailing slash, with dots turned into underscores,
     * then adds a second-resolution timestamp and nine digits of System.nanoTime() modulo one
     * billion. "/api/report.do" gives "report_do_" plus the timestamp, and "/api/users/" gives
     * "users_" plus the timestamp.
     */
    protected static String constructFileName(String requestUri) {

        int slashPosition = requestUri.lastIndexOf('/');
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(System.currentTimeMillis());
        String nanoSuffix = String.format("%09d", System.nanoTime() % 1_000_000_000L);
        String fullTimestamp = timeStamp + "." + nanoSuffix;
        String fileReqUri = "";

        int uriLength = requestUri.length();
        if (slashPosition == uriLength - 1)
        {
            // For "/" the backward search returns -1 and the segment is empty; for an empty URI
            // both indexes are -1 and substring(0, -1) throws.
            slashPosition = requestUri.lastIndexOf('/', uriLength - 2);
            fileReqUri = requestUri.substring(slashPosition + 1, uriLength - 1);
        }
        else
        {
            fileReqUri = requestUri.substring(slashPosition + 1);
        }

        String fullUri = fileReqUri.replace(".", "_");
        return fullUri + "_" + fullTimestamp;
    }

    /**
     * URIs of up to 60 characters, or with no slash, come back whole. A longer one is cut at the
     * first slash at or after position length-60: for a 100-character URI the search starts at 40,
     * so the result begins with a slash and has at most 60 characters.
     */
    protected static String getTruncatedRequestUri(String requestUri){
        int startIndexToCheck = 0;
        int length = requestUri.length();
        if(length > 60 && requestUri.contains("/")){
            int slashIndex = requestUri.indexOf("/", (length-60));
            if(slashIndex >= 0){
                startIndexToCheck +=  slashIndex;
            }
        }
        return requestUri.substring(startIndexToCheck);
    }

    /**
     * Returns null for a null node, the base map for a leaf, and otherwise the base map with
     * "childNodes" added only if some child survives filtering. An exception is logged and null is
     * returned, so a failing subtree shows up as a null entry in its parent's child list.
     */
    protected HashMap<String, Object> constructTreeJSON(InvocationMetrics methodCallTracker, long levelConstraint, long timeConstraint) {
        try {
            if (methodCallTracker == null) {
            	return null;
            }
            MethodDetailsWrapper methodDetailsObj = methodCallTracker.getMethodObj();
            // Every visited node adds to the instance totals, including nodes whose children are
            // later filtered out.
            this.queryCount += methodCallTracker.getQueryCount();
            this.totalSqlTime = this.totalSqlTime +  methodCallTracker.getSqlTimeInNanos();
            HashMap<String, Object> mapObject = getBaseMap(methodDetailsObj, methodCallTracker);
            ArrayList<InvocationMetrics> methodList = methodCallTracker.getAllChildmethodsMetrics();
            if (methodList.isEmpty()){
            	return mapObject;
            }
            Iterator<InvocationMetrics> itr = getChildNodesIterator(methodList);
            List<HashMap<String, Object>> listOfChildren = addChildMethodDetails(levelConstraint, timeConstraint, itr);
            if (!listOfChildren.isEmpty()){
            	mapObject.put("childNodes", listOfChildren);
            }
            return mapObject;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while sending tree JSON ", e);
        }
        return null;
    }

    /**
     * The limits pass unchanged into each recursive call, so the level limit caps children per
     * node, not tree depth.
     */
    protected List<HashMap<String, Object>> addChildMethodDetails(long levelConstraint, long timeConstraint, Iterator<InvocationMetrics> itr) {
        List<HashMap<String, Object>> listOfChildren = new ArrayList<>();
        // With neither limit set, every child is kept in duration order.
        if ((timeConstraint <= 0) && (levelConstraint <= 0)){
            while (itr.hasNext()){
            	InvocationMetrics node = itr.next();
            	listOfChildren.add(constructTreeJSON(node, levelConstraint, timeConstraint));
            }
        }
        else{
        	// Only the first levelConstraint children are examined, and each is kept if its
        	// duration in ms reaches timeConstraint. Example: level 3, time 5, durations 12, 7, 4
        	// and 2 ms keep 12 and 7. With a time limit but a level of zero or below, the loop
        	// never runs and no children are kept.
        	for (int i = 0; i < levelConstraint; i++){
                if (itr.hasNext()){
                	InvocationMetrics node = itr.next();
                	if ((node.getCallDuration() / 1000000.0) >= timeConstraint)
                	{
                		listOfChildren.add(constructTreeJSON(node, levelConstraint, timeConstraint));
                	}
                }
            }
        }
        return listOfChildren;
    }

    // Identifies the task by its request URI
    @Override
    public String toString() {
        return this.treeProperties.getRequestUri();
    }

    public TreeProperties getTreeProperties() {
        return treeProperties;
    }

    public void setTreeProperties(TreeProperties treeProperties) {
        this.treeProperties = treeProperties;
    }

    public long getQueryCount() {
        return queryCount;
    }

    public void setQueryCount(long queryCount) {
        this.queryCount = queryCount;
    }

    public long getTotalSqlTime() {
        return totalSqlTime;
    }

    public void setTotalSqlTime(long totalSqlTime) {
        this.totalSqlTime = totalSqlTime;
    }
}
