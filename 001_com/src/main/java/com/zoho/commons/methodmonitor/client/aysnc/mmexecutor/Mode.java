/*
 * Base Runnable for tasks that turn one request's recorded call tree and its query and transaction
 * list into JSON-ready structures. constructTreeJSON and addChildMethodDetails call each other
 * recursively over InvocationMetrics children, visited slowest first. They build nested HashMaps
 * whose fields come from getBaseMap. getQueryCommandArray walks the command list on its own and
 * reads each query's text from a DirectBufferWrapper. queryCount and totalSqlTime are instance
 * fields that grow with every node constructTreeJSON visits and are reset only through their
 * setters.
 */
package com.zoho.commons.methodmonitor.client.aysnc.mmexecutor;

import com.zoho.commons.agent.methodmonitor.MethodMonitorConfigurationUtil;
import com.zoho.commons.methodmonitor.client.DirectBufferWrapper;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.commons.methodmonitor.client.dataholder.QueryDetail;
import com.zoho.commons.methodmonitor.client.dataholder.TransactionDetails;
import com.zoho.commons.methodmonitor.client.dataholder.TransactionState;
import com.zoho.commons.methodmonitor.client.dataholder.TreeProperties;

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

public abstract class Mode implements Runnable
{
	private TreeProperties treeProperties;

	private static final Logger LOGGER = Logger.getLogger(Mode.class.getName());
	/**
	 * Running totals across every node visited by constructTreeJSON, nested ones included.
	 * totalSqlTime sums getSqlTimeInNanos values.
	 */
	private long queryCount;
	private long totalSqlTime;

	public Mode(TreeProperties treeProperties)
	{
		this.treeProperties = treeProperties;
	}

	/**
	 * Durations are nanoseconds turned into millisecond strings, so 1,500,000 becomes "1.5".
	 * memoryUsed is stored as the raw value, not as a string. The query fields appear only when
	 * the node ran at least one query.
	 */
	protected HashMap<String, Object> getBaseMap(MethodDetailsWrapper methodDetailsObj, InvocationMetrics methodCallTracker)
	{
		final String methodName = methodDetailsObj.getPackageName() + "." + methodDetailsObj.getClassName() + "#" + methodDetailsObj.getMethodName();
		final HashMap<String, Object> mapObject = new HashMap<>();
		mapObject.put("methodName", methodName);
		mapObject.put("time", String.valueOf(methodCallTracker.getCallDuration() / 1000000.0));
		mapObject.put("count", String.valueOf(methodCallTracker.getCallCount()));

		if (MethodMonitorConfigurationUtil.isCacheTrackingEnabled())
		{
			mapObject.put("cacheGetCount", String.valueOf(methodCallTracker.getTotalCacheGetCount()));
			mapObject.put("cachePutCount", String.valueOf(methodCallTracker.getTotalCachePutCount()));

		}
		if (MethodMonitorConfigurationUtil.isMemoryTrackingEnabled())
		{
			mapObject.put("memoryUsed", methodCallTracker.getTotalMemoryAllocated());
		}
		if (methodCallTracker.getQueryCount() > 0)
		{
			mapObject.put("queryCount", String.valueOf(methodCallTracker.getQueryCount()));
			mapObject.put("sqlTime", String.valueOf(methodCallTracker.getSqlTimeInNanos() / 1000000.0));
		}

		return mapObject;
	}

	/**
	 * Returns null when commandList is null. Otherwise it counts queries both outside and inside
	 * transactions into queryCount and totalSqlTime. Elements that are neither QueryDetail nor
	 * TransactionState are skipped.
	 */
	protected JSONObject getQueryCommandArray(List commandList, DirectBufferWrapper buffer)
	{
		if (commandList != null)
		{
			long queryCounter = 0;
			long totalSqlTime = 0;
			int txnCount = 0;
			final JSONObject queryJsonObject = new JSONObject();
			final JSONArray commandArray = new JSONArray();
			for (Object command : commandList)
			{
				if (command instanceof QueryDetail)
				{
					final QueryDetail queryDetail = (QueryDetail) command;
					commandArray.put(getQueryJSONObject(queryDetail, buffer));
					totalSqlTime = totalSqlTime + (queryDetail.getQueryDuration());
					queryCounter = queryCounter + 1;
				}
				else if (command instanceof TransactionState)
				{
					final TransactionState txnState = (TransactionState) command;
					final JSONObject transactionObject = new JSONObject();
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
					final TransactionDetails transactionDetails = txnState.getTransactionDetails();
					transactionObject.put("transactionDurationInNanos", transactionDetails.getTransactionDurationInNanos());
					transactionObject.put("txnNumber", transactionDetails.getTxId());
					if (txnState.getEntryState() == TransactionState.TxnStates.RESUME)
					{
						transactionObject.put("resumedAt", txnState.getResumedAt());
					}
					if (txnState.getExitState() == TransactionState.TxnStates.SUSPEND)
					{
						transactionObject.put("suspendAt", txnState.getSuspendAt());
					}
					final List<QueryDetail> queryDetails = transactionDetails.getQueryDetails();
					if (queryDetails != null)
					{
						final JSONArray queryArray = new JSONArray();
						// A negative from-index leaves the transaction without a QueryDetails key.
						// The range is inclusive, so from 2 to 4 emits queries 2, 3 and 4.
						if (txnState.getQueryFromIndex() >= 0)
						{
							for (int index = txnState.getQueryFromIndex(); index <= txnState.getQueryToIndex(); index++)
							{
								final QueryDetail queryDetail = queryDetails.get(index);
								queryArray.put(getQueryJSONObject(queryDetail, buffer));
								totalSqlTime = totalSqlTime + (queryDetail.getQueryDuration());
								queryCounter = queryCounter + 1;
							}
							transactionObject.put("QueryDetails", queryArray);
						}
					}
					commandArray.put(transactionObject);
					txnCount++;
				}
			}
			queryJsonObject.put("command", commandArray);
			queryJsonObject.put("queryCount", queryCounter);
			queryJsonObject.put("totalSqlTime", totalSqlTime);
			queryJsonObject.put("txnCount", txnCount);
			return queryJsonObject;
		}
		return null;
	}

	private JSONObject getQueryJSONObject(QueryDetail queryDetail, DirectBufferWrapper buffer)
	{
		final JSONObject queryObject = new JSONObject();
		// The query text lives in the shared buffer rather than in QueryDetail. It is read from
		// the recorded index with a length of getQueryLength() + 1.
		final String query = buffer.get(queryDetail.getQueryIndex(), queryDetail.getQueryLength() + 1);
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
	 * Sorts the caller's list in place, descending by call duration, so the list itself is
	 * reordered. addChildMethodDetails depends on this order when it caps how many children it
	 * examines.
	 */
	protected static Iterator<InvocationMetrics> getChildNodesIterator(ArrayList<InvocationMetrics> methodList)
	{
		final Comparator<InvocationMetrics> comp = Comparator.comparing(InvocationMetrics::getCallDuration);
		methodList.sort(comp.reversed());
		final Iterator<InvocationMetrics> itr = methodList.iterator();

		return itr;
	}

	/**
	 * For "/app/report.do" the segment is "report.do" and the result is "report_do_" followed by
	 * the timestamp, with dots replaced by underscores. "/a/b/" gives "b". A URI with no slash is
	 * used whole, because lastIndexOf returns -1 and substring starts at 0.
	 */
	protected static String constructFileName(String requestUri)
	{
		int slashPosition = requestUri.lastIndexOf('/');
		final String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(System.currentTimeMillis());
		String fileReqUri = "";
		int uriLength = requestUri.length();

		// A trailing slash is skipped so the last path segment is used
		if (slashPosition == uriLength - 1)
		{
			slashPosition = requestUri.lastIndexOf('/', uriLength - 2);
			fileReqUri = requestUri.substring(slashPosition + 1, uriLength - 1);
		}
		else
		{
			fileReqUri = requestUri.substring(slashPosition + 1);
		}

		return (fileReqUri + "_" + timeStamp).replace(".", "_");
	}

	/**
	 * For URIs longer than 60 characters, keeps everything from the first '/' at or after index
	 * length - 60, so the result starts at a slash and is at most 60 characters. For example, with
	 * length 100 and a slash at 45 it returns the last 55 characters. If no slash falls in that
	 * window, the whole URI is returned.
	 */
	protected static String getTruncatedRequestUri(String requestUri)
	{
		int startIndexToCheck = 0;
		final int length = requestUri.length();
		if (length > 60 && requestUri.contains("/"))
		{
			final int slashIndex = requestUri.indexOf("/", length - 60);
			if (slashIndex >= 0)
			{
				startIndexToCheck += slashIndex;
			}
		}
		return requestUri.substring(startIndexToCheck);
	}

	/**
	 * Returns null for a null tracker, or after logging any exception. A leaf returns only its
	 * base map. The childNodes key is added only when at least one child survives the filtering in
	 * addChildMethodDetails.
	 */
	protected HashMap<String, Object> constructTreeJSON(InvocationMetrics methodCallTracker, long levelConstraint, long timeConstraint)
	{
		try
		{
			if (methodCallTracker == null)
			{
				return null;
			}
			final MethodDetailsWrapper methodDetailsObj = methodCallTracker.getMethodObj();
			queryCount = queryCount + methodCallTracker.getQueryCount();
			totalSqlTime = totalSqlTime + methodCallTracker.getSqlTimeInNanos();
			final HashMap<String, Object> mapObject = getBaseMap(methodDetailsObj, methodCallTracker);
			final ArrayList<InvocationMetrics> methodList = methodCallTracker.getAllChildmethodsMetrics();

			if (methodList.isEmpty())
			{
				return mapObject;
			}

			final Iterator<InvocationMetrics> itr = getChildNodesIterator(methodList);

			final List<HashMap<String, Object>> listOfChildren = addChildMethodDetails(levelConstraint, timeConstraint, itr);

			if (!listOfChildren.isEmpty())
			{
				mapObject.put("childNodes", listOfChildren);
			}
			return mapObject;
		} 
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while sending tree JSON ", e);
		}
		return null;
	}

	protected List<HashMap<String, Object>> addChildMethodDetails(long levelConstraint, long timeConstraint, Iterator<InvocationMetrics> itr)
	{
		final List<HashMap<String, Object>> listOfChildren = new ArrayList<>();
		// With both constraints at or below zero, every child is recursed into. Otherwise at most
		// levelConstraint children per node are examined, slowest first, and each is kept only if
		// its millisecond duration is at least timeConstraint. With levelConstraint 3,
		// timeConstraint 5 and children of 12, 9, 7 and 4 ms, the first three are kept and 4 ms is
		// never examined. If levelConstraint is at most 0 and timeConstraint is positive, no
		// children are added.
		if (timeConstraint <= 0 && levelConstraint <= 0)
		{
			while (itr.hasNext())
			{
				final InvocationMetrics node = itr.next();
				// A child whose conversion throws is added as a null entry.
				listOfChildren.add(constructTreeJSON(node, levelConstraint, timeConstraint));
			}
		} 
		else
		{
			for (int i = 0; i < levelConstraint; i++)
			{
				if (itr.hasNext())
				{
					final InvocationMetrics node = itr.next();
					if (node.getCallDuration() / 1000000.0 >= timeConstraint)
					{
						listOfChildren.add(constructTreeJSON(node, levelConstraint, timeConstraint));
					}
				}
			}
		}
		return listOfChildren;
	}

	/**
	 * The task's string form is its request URI.
	 */
	public String toString()
	{
		return treeProperties.getRequestUri();
	}

	public TreeProperties getTreeProperties()
	{
		return treeProperties;
	}

	public void setTreeProperties(TreeProperties treeProperties)
	{
		this.treeProperties = treeProperties;
	}

	public long getQueryCount()
	{
		return queryCount;
	}

	public void setQueryCount(long queryCount)
	{
		this.queryCount = queryCount;
	}

	public long getTotalSqlTime()
	{
		return totalSqlTime;
	}

	public void setTotalSqlTime(long totalSqlTime)
	{
		this.totalSqlTime = totalSqlTime;
	}

}
