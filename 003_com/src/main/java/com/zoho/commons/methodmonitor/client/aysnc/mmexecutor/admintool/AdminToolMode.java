/*
 * Turns the data recorded for one monitored request into JSON trees and hands them to a subclass
 * for storage. run reads the TreeProperties given to the constructor, builds a method tree when
 * the compare tree map is non-empty and a query tree when a query command list is present, then
 * passes both, either possibly null, with query count, total SQL time and transaction count to the
 * abstract writeJSON. The prefix constants and DATE_FORMAT are shared with the subclasses so both
 * use the same naming.
 */
package com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.admintool;

import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.Mode;
import com.zoho.commons.methodmonitor.client.dataholder.InvocationMetrics;
import com.zoho.commons.methodmonitor.client.dataholder.MethodDetailsWrapper;
import com.zoho.commons.methodmonitor.client.dataholder.TreeProperties;
import com.zoho.commons.methodmonitor.client.insights.InsightsManager;
import com.zoho.commons.methodmonitor.client.insights.RequestInfo;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class AdminToolMode extends Mode {
    private static final Logger LOGGER = Logger.getLogger(AdminToolMode.class.getName());

    public static final String STRATUS_MM_META_PREFIX = "MM_META_";

    public static final String STRATUS_METHODTREE_PREFIX = "MM_MAIN_";

    public static final String STRATUS_QUERYTREE_PREFIX = "MM_QUERY_";

    public static final String STRATUS_MM_INSIGHTS_PREFIX = "MM_INSIGHTS_";

    /**
     * Formats an Instant in the JVM's default zone with dashes and an underscore, giving a string
     * free of colons and spaces.
     */
    protected static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").withZone(ZoneId.systemDefault());

    public AdminToolMode(TreeProperties treeProperties) {
        super(treeProperties);
    }

    @Override
    public void run() {
        try {
            TreeProperties properties = getTreeProperties();
            // These zero defaults reach writeJSON when neither tree is built.
            long queryCount = 0;
            long totalSqlTime = 0;
            int txnCount = 0;
            JSONObject queryTree = null;
            JSONObject entireTree = null;

            InsightsManager insightsManager = prepareInsightsManager(properties);

            // Each map entry becomes a key package.Class#method whose value comes from
            // constructTreeJSON with the level and time constraints; two entries with the same key
            // leave only the later one, since JSONObject.put replaces.
            if (!properties.getCompareTreeMap().isEmpty()) {
                entireTree = new JSONObject();
                entireTree.put("requestUri", properties.getRequestUri());
                for (MethodDetailsWrapper nodeName : properties.getCompareTreeMap().keySet()) {
                    InvocationMetrics node = properties.getCompareTreeMap().get(nodeName);
                    String className = node.getMethodObj().getPackageName() + "." + node.getMethodObj().getClassName();
                    HashMap<String, Object> treeMap = constructTreeJSON(node, properties.getLevelConstraint(), properties.getTimeConstraint());
                    entireTree.put(className + "#" + node.getMethodObj().getMethodName(), new JSONObject(treeMap));
                }
                // These counts are overwritten below when a query list exists, so the query
                // command data wins when both trees are built.
                txnCount = properties.getTransactionCount();
                queryCount = super.getQueryCount();
                totalSqlTime = super.getTotalSqlTime();
            }
            if (properties.getQueryCommandList() != null) {
                // getJSONArray, getJSONObject and the number getters throw on a missing key, which
                // the catch below logs, and then nothing is written.
                JSONObject queryJsonObject = getQueryCommandArray(properties.getQueryCommandList(), properties.getBuffer(), insightsManager);
                queryTree = new JSONObject();
                queryTree.put("requestUri", properties.getRequestUri());
                queryTree.put("command", queryJsonObject.getJSONArray("command"));
                queryTree.put("queryInsights", queryJsonObject.getJSONObject("queryInsights"));
                queryCount = queryJsonObject.getLong("queryCount");
                totalSqlTime = queryJsonObject.getLong("totalSqlTime");
                txnCount = queryJsonObject.getInt("txnCount");
            }
            writeJSON(properties, entireTree, queryTree, queryCount, totalSqlTime, txnCount);
        } catch (Exception e1) {
            LOGGER.log(Level.SEVERE, "Exception while printing tree ", e1);
        }
    }

    /**
     * Only the live-request flag is set; the resulting manager is used by getQueryCommandArray.
     */
    private InsightsManager prepareInsightsManager(TreeProperties treeProperties) {
        RequestInfo requestInfo = RequestInfo.builder()
                .isLiveRequest(treeProperties.isLiveRequest())
                .build();
        return new InsightsManager(requestInfo);
    }

    /**
     * A null entireTree or queryTree means that tree was not built.
     */
    protected abstract void writeJSON(TreeProperties properties, JSONObject entireTree, JSONObject queryTree, long queryCount, long totalSqlTime, int txnCount);

    @Override
    public String toString() {
        return getTreeProperties().getRequestUri();
    }
}
