/*
 * Runs as a task that turns collected TreeProperties into JSON and hands the result to a
 * subclass's writeJSON, which stores it locally or in stratus. A method tree is built only from a
 * non-empty compare tree map, and a query tree only from a non-null query command list. Either one
 * can be null when passed on. The query, SQL-time and transaction counts come from the superclass
 * when only the method tree exists. When a query list is present, they come from the query JSON
 * instead, because that block runs second.
 */
package com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.admintool;

import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.Mode;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.commons.methodmonitor.client.dataholder.TreeProperties;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Abstract class to write tree either in file or to stratus
 *
 */
public abstract class AdminToolMode extends Mode {
	
	 private static final Logger LOGGER = Logger.getLogger(AdminToolMode.class.getName());
	
	public AdminToolMode(TreeProperties treeProperties) {
		super(treeProperties);
	}
	
	/**
	 * Object-name prefixes. The main prefix is used only by the production mode, and the query
	 * prefix by both modes.
	 */
	public static final String STRATUS_MAINTREE_PREFIX = "MM_MAIN_"; 
	public static final String STRATUS_QUERYTREE_PREFIX = "MM_QUERY_"; 
	
	/**
	 * To construct tree and write it either to locally or to stratus
	 */
	@Override
	public void run() {
		// Any exception, including one thrown by writeJSON, is logged here and not passed on to
		// the caller.
		try {
			TreeProperties treeProperties = getTreeProperties();
			long queryCount = 0;
			long totalSqlTime = 0 ;
			int txnCount = 0;
			JSONObject queryTree = null;
			JSONObject entireTree = null;
			
			if(!treeProperties.getCompareTreeMap().isEmpty()) {
				entireTree = new JSONObject();
				entireTree.put("requestUri", treeProperties.getRequestUri());
				for(MethodDetailsWrapper nodeName : treeProperties.getCompareTreeMap().keySet()) {
					InvocationMetrics node = treeProperties.getCompareTreeMap().get(nodeName);
					// The key joins package, class and method, e.g. "a.b" + "C" + "m" gives
					// "a.b.C#m". Two nodes with the same key keep only the later tree.
					String className = node.getMethodObj().getPackageName()+"."+node.getMethodObj().getClassName();
					HashMap<String, Object> treeMap = constructTreeJSON(node, treeProperties.getLevelConstraint(), treeProperties.getTimeConstraint());
					entireTree.put(className+"#"+node.getMethodObj().getMethodName(), new JSONObject(treeMap));					
				}
				txnCount = treeProperties.getTransactionCount();
				queryCount = super.getQueryCount();
				totalSqlTime = super.getTotalSqlTime();
			}
			
			// These values replace any counts set in the block above, so the query list is the
			// source of the counts whenever it exists.
			if(treeProperties.getQueryCommandList() != null) {
				JSONObject queryJsonObject = getQueryCommandArray(treeProperties.getQueryCommandList(), treeProperties.getBuffer());
				queryTree = new JSONObject();
				queryTree.put("requestUri", treeProperties.getRequestUri());
				queryTree.put("command", queryJsonObject.getJSONArray("command"));
				queryCount = queryJsonObject.getLong("queryCount");
				totalSqlTime = queryJsonObject.getLong("totalSqlTime");
				txnCount = queryJsonObject.getInt("txnCount");
			}
			writeJSON(treeProperties,entireTree,queryTree,queryCount, totalSqlTime, txnCount);
			
		} catch (Exception e) {
			LOGGER.log( Level.SEVERE ,"Exception while printing tree ", e);
		}
	}
	/**
	 * Method to write tree either in file or to stratus
	 * @param treeProperties
	 * @param entireTree
	 * @param queryTree
	 * @param queryCount
	 * @param totalSqlTime
	 * @param txnCount
	 */
	protected abstract void writeJSON(TreeProperties treeProperties,JSONObject entireTree ,JSONObject queryTree, long queryCount, long totalSqlTime, int txnCount);
	
	@Override
	public String toString() {
		// The task is identified by its request URI.
		return getTreeProperties().getRequestUri();
	}
}
