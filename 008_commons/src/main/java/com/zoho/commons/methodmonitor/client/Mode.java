package com.zoho.commons.methodmonitor.client;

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

/**
 * Runnable base class for writers of a request's call tree. toString gives the request URI.
 */
public abstract class Mode implements Runnable{
	
	private TreeProperties treeProperties;
	
	
	private static final Logger LOGGER = Logger.getLogger(Mode.class.getName());

	public Mode(TreeProperties treeProperties)
	{
		this.treeProperties=treeProperties;
	}
	
/**
 * return the method details as HashMap
 * <p>
 * the method details like Method name,execution time,execution count will be added as a HashMap with necessary keys
 * @param methodDetailsObj MethodDetailsWrapper
 * @param methodCallTracker invocationmetrics
 * @return HashMap
 */
	protected static HashMap<String,Object> getBaseMap(MethodDetailsWrapper methodDetailsObj, InvocationMetrics methodCallTracker,DirectBufferWrapper buffer)
	{
		String methodName = methodDetailsObj.getPackageName() + "." + methodDetailsObj.getClassName() + "#" + methodDetailsObj.getMethodName();

		HashMap<String,Object> mapObject = new HashMap<String,Object>();

		mapObject.put("methodName",methodName);
		// Nanoseconds become decimal milliseconds as a string; 1,500,000 ns gives "1.5".
		mapObject.put("time",String.valueOf(methodCallTracker.getCallDuration()/1000000.0));
		mapObject.put("count",String.valueOf(methodCallTracker.getCallCount()));
		// The query keys are added only when the method ran at least one query.
		if(methodCallTracker.getQueryCount()>0){
			mapObject.put("queryCount", String.valueOf(methodCallTracker.getQueryCount()));
			mapObject.put("sqlTime",String.valueOf(methodCallTracker.getSqlTimeInNanos()/1000000.0));
		}
		return mapObject;
	}
	/**
	 * A null list gives null. Commands that are neither QueryDetails nor TransactionState are
	 * skipped. queryCount includes queries inside transactions. totalSqlTime sums the raw query
	 * durations with no unit change.
	 */
	protected static JSONObject getQueryCommandArray(List commandList,DirectBufferWrapper buffer)
	{
		if(commandList!=null){
			long queryCounter = 0;
			long totalSqlTime = 0;
			int txnCount = 0;
			JSONObject queryJsonObject = new JSONObject();
			JSONArray commandArray = new JSONArray();
			Iterator commandItr = commandList.iterator();
			while(commandItr.hasNext()){
				Object command = commandItr.next();
				if(command instanceof QueryDetails){
					QueryDetails queryDetail = (QueryDetails)command;
					commandArray.put(getQueryJSONObject(queryDetail,buffer));
					totalSqlTime+=queryDetail.getQueryDuration();
					queryCounter++;
				}
				else if(command instanceof TransactionState){
					TransactionState txnState = (TransactionState)command;
					JSONObject transactionObject = new JSONObject();
					transactionObject.put("type","Transaction");
					transactionObject.put("entryState",txnState.getEntryState().getTxnStateAsInt());
					transactionObject.put("exitState",txnState.getExitState().getTxnStateAsInt());
					if(txnState.getMethodAtEntryState()!=null){
						transactionObject.put("methodAtEntryState", txnState.getMethodAtEntryState());
					}
					if(txnState.getMethodAtExitState()!=null){
						transactionObject.put("methodAtExitState", txnState.getMethodAtExitState());
					}
					TransactionDetails transactionDetails = txnState.getTransactionDetails();
					transactionObject.put("transactionDurationInNanos", transactionDetails.getTransactionDurationInNanos());
					transactionObject.put("txnNumber",transactionDetails.getTxId());
					// resumedAt is written only for a RESUME entry, and suspendAt only for a
					// SUSPEND exit.
					if(txnState.getEntryState() == TransactionState.TxnStates.RESUME){
						transactionObject.put("resumedAt", txnState.getResumedAt());
					}
					if(txnState.getExitState() == TransactionState.TxnStates.SUSPEND){
						transactionObject.put("suspendAt", txnState.getSuspendAt());
					}
					List<QueryDetails> queryDetails = transactionDetails.getQueryDetails();
					if(queryDetails!=null){
						JSONArray queryArray = new JSONArray();
						// A negative from-index means this segment has no queries, and the
						// QueryDetails key is then left out. The range includes both ends, so 2 to
						// 4 gives three queries.
						if(txnState.getQueryFromIndex()>=0){
							for(int index = txnState.getQueryFromIndex();index<=txnState.getQueryToIndex();index++){
								QueryDetails queryDetail = queryDetails.get(index);
								queryArray.put(getQueryJSONObject(queryDetail,buffer));
								totalSqlTime+=queryDetail.getQueryDuration();
								queryCounter++;
							}
							transactionObject.put("QueryDetails",queryArray);
						}
					}
					commandArray.put(transactionObject);
					txnCount++;
				}
			}
			queryJsonObject.put("command",commandArray) ;
			queryJsonObject.put("queryCount", queryCounter);
			queryJsonObject.put("totalSqlTime", totalSqlTime);
			queryJsonObject.put("txnCount", txnCount);
			return queryJsonObject;
		}
		return null;
	}
	private static JSONObject getQueryJSONObject(QueryDetails queryDetail,DirectBufferWrapper buffer){
		JSONObject queryObject = new JSONObject();
		// Reads one more than the stored query length, starting at the stored index.
		String query = buffer.get(queryDetail.getQueryIndex(),queryDetail.getQueryLength()+1);
		queryObject.put("queryString", query);
		queryObject.put("queryDuration",queryDetail.getQueryDuration()) ;
		queryObject.put("type","Query") ;
		queryObject.put("sasId", queryDetail.getSasId());
		queryObject.put("clusterIp", queryDetail.getClusterIp());
		if(queryDetail.getMethodName()!=null){
			queryObject.put("methodName",queryDetail.getMethodName());
		}
		return queryObject;
	}
/**
 * return list of child method iterator in descending order according to method execution time
 * @param methodList ArrayList
 * @return Iterator
 */
	protected static Iterator<InvocationMetrics> getChildNodesIterator(ArrayList<InvocationMetrics> methodList)
	{

		// Sorts the caller's list in place, longest call first.
		Comparator<InvocationMetrics> comp = Comparator.comparing(InvocationMetrics::getCallDuration);
		methodList.sort(comp.reversed());
		Iterator<InvocationMetrics> itr = methodList.iterator();
		return itr;
	}
/**
 * return the constructed file name
 * <p>
 * construct file name by combining requestUri and timestamp
 * @param requestUri String
 * @return String  
 */
	protected static String constructFileName(String requestUri) {
		// Uses the last path segment, ignoring one trailing slash. "/api/users/" and "/api/users"
		// both give "users_" followed by the yyyy-MM-dd_HH-mm-ss time. "/" gives just "_" and the
		// time.
		int slashPosition = requestUri.lastIndexOf('/');
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(System.currentTimeMillis());
		String fileReqUri = "";
		int uriLength = requestUri.length();
		if( slashPosition == uriLength -1){
			slashPosition = requestUri.lastIndexOf('/',uriLength - 2);
			fileReqUri = requestUri.substring(slashPosition+1,uriLength - 1);
		}
		else {
			fileReqUri = requestUri.substring(slashPosition+1);
		}
		return fileReqUri + "_" + timeStamp;
	}
/**
 * return truncated request Uri
 * <p>
 * request Uri will be truncated when request is too long
 * @param requestUri String
 * @return String  
 */
	protected static String getTruncatedRequestUri(String requestUri)
	{
		// For URIs over 60 characters, starts at the first slash in the last 60 characters, or
		// keeps the whole URI when they hold no slash. For length 100 with a slash at 45, the last
		// 55 characters are returned, so the result can be shorter than 60.
		int startIndexToCheck = 0;
		int length = requestUri.length();
		if(length > 60){
			 int slashIndex = requestUri.indexOf("/",length-60);
			 if(slashIndex >= 0){
				 startIndexToCheck += slashIndex;
			 }
		}

		return requestUri.substring(startIndexToCheck);
	}
	
	/**
	 * return the method details with its child methods as HashMap
	 * @param methodCallTracker InvocationMetrics
	 * @param enableLevelConstraint boolean
	 * @param levelConstraint long
	 * @param buffer DirectBufferWrapper
	 * @return HashMap
	 */
	protected static HashMap<String,Object> constructTreeJSON(InvocationMetrics methodCallTracker,boolean enableLevelConstraint,long levelConstraint,DirectBufferWrapper buffer)
	{
		try{
			if(methodCallTracker==null){
				return null;
			}

			MethodDetailsWrapper methodDetailsObj = methodCallTracker.getMethodObj();
			HashMap<String,Object> mapObject = getBaseMap(methodDetailsObj,methodCallTracker,buffer);
		
			ArrayList<InvocationMetrics> methodList = methodCallTracker.getAllChildmethodsMetrics();
			

			if(methodList.isEmpty())
			{
				return mapObject;
			}
			Iterator<InvocationMetrics> itr = getChildNodesIterator(methodList);
			List<HashMap<String,Object>> listOfChildren = addChildMethodDetails(enableLevelConstraint, levelConstraint, itr,buffer);

			if(listOfChildren.size() > 0){
				mapObject.put("childNodes",listOfChildren);
			}
			return mapObject;
		}
		catch(Exception e){
			LOGGER.log( Level.SEVERE, "Exception while sending tree JSON ", e);
			return null;
		}

	}
	/**
 * return the Child method Details as list of HashMap
 * <p>
 * child method Details like method name,execution count,execution time will be 
 * added based on Mode enabled
 * @param enableLevelConstraint boolean
 * @param levelConstraint long
 * @param itr Iterator
 * @return List
 */
	protected static List<HashMap<String,Object>> addChildMethodDetails(boolean enableLevelConstraint, long levelConstraint,
	Iterator<InvocationMetrics> itr,DirectBufferWrapper buffer) 
	{

		List<HashMap<String,Object>> listOfChildren = new ArrayList<HashMap<String,Object>>();
		// The limit caps the number of children per node, not the depth. Because the iterator is
		// sorted, each node keeps only its N longest children, for example 3 per node at every
		// level.
		if(enableLevelConstraint && levelConstraint > 0)
		{
			for(int i=0;i<levelConstraint ;i++)
			{
				if(itr.hasNext())
				{
					InvocationMetrics node = itr.next();
					listOfChildren.add(constructTreeJSON(node,enableLevelConstraint, levelConstraint,buffer));
				}
			}
		}		
		else
		{
			while(itr.hasNext())
			{
				InvocationMetrics node = itr.next();
				listOfChildren.add(constructTreeJSON(node,enableLevelConstraint, levelConstraint,buffer));
			}		
		}

		return listOfChildren;
	}
/**
	 * Returns the request Uri of the tree properties
	 * @return String
*/
	@Override
	public String toString()
	{
		return treeProperties.getRequestUri();
	}
	public TreeProperties getTreeProperties() {
		return treeProperties;
	}

  /**
	 * set the TreeProperties
	 * @param treeProperties TreeProperties
  */
	public void setTreeProperties(TreeProperties treeProperties) {
		this.treeProperties = treeProperties;
	}
	
}
