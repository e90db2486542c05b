/*
 * Base task that turns a request's captured monitoring data into JSON and hands it to a subclass
 * for storage. run() builds a query tree from the command list and its counters, then a method
 * tree with one entry per root node. It passes both trees, either of which may be null, to
 * writeJSON. Subclasses decide where the JSON goes, and the constants give the name prefixes and
 * the local directory they use.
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
     * Resolved once at class load from user.dir, as a path relative to the working directory's
     * parent.
     */
    public static final String MM_TREE_DIR = System.getProperty("user.dir") + "/../tomcat/webapps/ROOT/WEB-INF/conf/ZCL/MethodMonitorTrees";
  
    public AdminToolMode(TreeProperties treeProperties) {
        super(treeProperties);
    }

    @Override
    public void run() {
        try {
            TreeProperties treeProperties = getTreeProperties();
            // These totals stay zero when query tracking produced no command list.
            long queryCount = 0;
            long totalSqlTime = 0;
            int txnCount = 0;
            JSONObject queryTree = null;
            if(treeProperties.getQueryCommandList() != null) {
                queryTree = new JSONObject();
                queryTree.put("requestUri" , treeProperties.getRequestUri());
                JSONObject queryJsonObject = getQueryCommandArray(treeProperties.getQueryCommandList(), treeProperties.getBuffer());
                queryTree.put("command" ,queryJsonObject.getJSONArray("command"));
                queryCount = queryJsonObject.getLong("queryCount");
                totalSqlTime = queryJsonObject.getLong("totalSqlTime");
                txnCount = queryJsonObject.getInt("txnCount");
            }
            JSONObject entireTree = null;
            // An empty root map leaves entireTree null rather than an object holding only the
            // request URI.
            if(!treeProperties.getCompareTreeMap().isEmpty()){
                entireTree = new JSONObject();
                entireTree.put("requestUri" , treeProperties.getRequestUri());
                for (MethodDetailsWrapper nodeName : treeProperties.getCompareTreeMap().keySet()) {
                    InvocationMetrics node = treeProperties.getCompareTreeMap().get(nodeName);
                    String className = node.getMethodObj().getPackageName() + "." + node.getMethodObj().getClassName();
                    HashMap<String, Object> treeMap = constructTreeJSON(node, treeProperties.isEnableLevelConstraint(), treeProperties.getLevelConstraint(), treeProperties.getBuffer());
                    // Keyed by package.class#method; if two roots share a key, only the later one
                    // is kept, because JSONObject.put replaces the value.
                    entireTree.put(className + "#" + node.getMethodObj().getMethodName() ,new JSONObject(treeMap));
                }
            }
            writeJSON(treeProperties, entireTree, queryTree, queryCount, totalSqlTime, txnCount);
            } catch(Exception e1) {
                LOGGER.log(Level.SEVERE, "Exception while printing tree ",e1);
            }   
    } 
    protected abstract void writeJSON(TreeProperties treeProperties, JSONObject entireTree, JSONObject queryTree,
        long queryCount, long totalSqlTime, int txnCount);
    @Override
    public String toString() {
        return getTreeProperties().getRequestUri();
    }
}
