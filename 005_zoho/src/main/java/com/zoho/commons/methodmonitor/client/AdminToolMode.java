/*
 * Builds the JSON trees for one monitored request and hands them to a subclass's writeJSON to
 * store. run reads the shared TreeProperties and turns the query command list into a query tree
 * with its query count. It also turns each entry of the compare tree map into one keyed subtree.
 * Any exception raised while building or writing is logged and swallowed.
 */
package com.zoho.commons.methodmonitor.client;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class AdminToolMode extends Mode{
	
	private static final Logger LOGGER = Logger.getLogger(AdminToolMode.class.getName());
	public static final String STRATUS_MAINTREE_PREFIX = "MM_MAIN_";
	public static final String STRATUS_QUERYTREE_PREFIX = "MM_QUERY_";
	/**
	 * The path is resolved against the JVM's working directory when the class loads.
	 */
	public static final String MM_TREE_DIR = System.getProperty("user.dir")+"/../tomcat/webapps/ROOT/WEB-INF/conf/ZCL/MethodMonitorTrees";
	
	public AdminToolMode(TreeProperties treeProperties){
		super(treeProperties);
	}
	
	@Override
	public void run() {
		try {
			TreeProperties treeProperties = super.getTreeProperties();
			long queryCount = 0;

			JSONObject queryTree = null;
			// A null command list leaves queryTree null and queryCount at 0, and both writeJSON
			// implementations then write no query file.
			if(treeProperties.getQueryCommandList()!=null) {
				queryTree = new JSONObject();
				queryTree.put("requestUri", treeProperties.getRequestUri());
				JSONObject queryJsonObject = super.getQueryCommandArray(treeProperties.getQueryCommandList(), treeProperties.getBuffer());
				queryTree.put("command", queryJsonObject.getJSONArray("command"));
				queryCount = queryJsonObject.getLong("queryCount");
			}

			JSONObject entireTree = new JSONObject();
			// With no compare entries, entireTree stays an empty object without requestUri, but it
			// is still passed on to be written.
			if(!treeProperties.getCompareTreeMap().isEmpty()) {

				entireTree.put("requestUri", treeProperties.getRequestUri());

				for(MethodDetailsWrapper nodeName : treeProperties.getCompareTreeMap().keySet()){

					InvocationMetrics node = treeProperties.getCompareTreeMap().get(nodeName);

					String className = node.getMethodObj().getPackageName()+"."+node.getMethodObj().getClassName();
					HashMap<String, Object> treeMap = super.constructTreeJSON(node, treeProperties.isEnableLevelConstraint(),
							treeProperties.getLevelConstraint(), treeProperties.getBuffer());

					// Keys take the form package.Class#method, and a later entry with the same key
					// replaces the earlier one.
					entireTree.put(className +"#" + node.getMethodObj().getMethodName(), new JSONObject(treeMap)); 
				}
			}
			
			this.writeJSON(treeProperties, entireTree, queryTree, queryCount);
		} catch(Exception e1) {
			LOGGER.log(Level.SEVERE, "Exception while printing tree ",e1);
		}
	}
	
	protected abstract void writeJSON(TreeProperties treeProperties, JSONObject entireTree, JSONObject queryTree, long queryCount);
	
	@Override
	public String toString() {
		return super.getTreeProperties().getRequestUri();
	}
}
