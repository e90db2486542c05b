package com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.consumer;

import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.admintool.AdminToolMode;
import com.zoho.commons.methodmonitor.client.consumer.MMConsumerType;
import com.zoho.commons.methodmonitor.client.consumer.MMOutputData;
import com.zoho.commons.methodmonitor.client.dataholder.TreeProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * ExternalConsumerMode dispatches method monitor and query insights data
 * to a pluggable external consumer taken from the TreeProperties.
 *
 * The consumer type is a generic identifier (e.g. "prism"), and the
 * actual delivery is handled by the registered MMConsumerHandler implementation.
 *
 * @see MMConsumerType
 */
public class ExternalConsumerMode extends AdminToolMode {

    private static final Logger LOGGER = Logger.getLogger(ExternalConsumerMode.class.getName());

    private final MMConsumerType consumerType;
    private final String consumerContext;

    public ExternalConsumerMode(TreeProperties treeProperties) {
        super(treeProperties);
        // The consumer and its context are copied once here, so setting them on the TreeProperties
        // after this mode is built has no effect on it.
        this.consumerType = treeProperties.getExternalConsumer();
        this.consumerContext = treeProperties.getConsumerContext();
    }

    /**
     * Builds MMOutputData and delegates to the registered consumer handler.
     */
    @Override
    protected void writeJSON(TreeProperties treeProperties, JSONObject entireTree, JSONObject queryTree, long queryCount, long totalSqlTime, int txnCount) {
        // Any failure below, including one thrown by the handler, is logged and swallowed, so
        // writeJSON never passes a consumer error up to its caller.
        try {
            // Extract insights from queryTree's queryInsights subtree
            JSONObject insights = null;
            if (queryTree != null && queryTree.has("queryInsights")) {
                insights = queryTree.getJSONObject("queryInsights");
                // The subtree is removed from the caller's queryTree itself, so the query tree
                // handed on, and any later reader of that object, no longer holds the insights.
                queryTree.remove("queryInsights");
            }

            // Build MMOutputData based on handler's requirements
            MMOutputData outputData = new MMOutputData(
                treeProperties.getRequestUri(),
                insights,
                consumerType.getHandler().requiresMethodTree() ? entireTree : null,
                consumerType.getHandler().requiresQueryTree() ? queryTree : null,
                treeProperties.getResponseTimeInMillis(),
                queryCount,
                totalSqlTime,
                txnCount
            );

            consumerType.getHandler().onRequestComplete(outputData, consumerContext);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Consumer {0} failed for request: {1}", new Object[]{consumerType, treeProperties.getRequestUri()});
            LOGGER.log(Level.SEVERE, "Consumer error: " + e.getMessage(), e);
        }
    }

}
