/*
 * Uploads one monitored request's query insights, query tree, method tree and a metadata record as
 * separate objects to a Stratus bucket, implementing the writeJSON hook that AdminToolMode.run
 * calls. Each object is named with a fixed prefix plus a name built from the request URI and gets
 * an ObjectCreateConfig carrying a time-to-live from MethodMonitorConfigurationUtil; the query
 * tree uses a query-view TTL while the other objects share one TTL. The metadata object is
 * uploaded last and records the names of the objects uploaded before it.
 */
package com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.admintool;

import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.commons.methodmonitor.client.CommonBeanImpl;
import com.zoho.commons.methodmonitor.client.MethodMonitorConfigProvider;
import com.zoho.commons.methodmonitor.client.dataholder.TreeProperties;
import com.zoho.duk.instrument.bytebuddy.methodmonitor.util.MethodMonitorConfigurationUtil;

import java.time.Instant;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminToolProductionImpl extends AdminToolMode {
    private static final Logger LOGGER = Logger.getLogger(AdminToolProductionImpl.class.getName());

    /**
     * constructor for production mode
     *
     * @param properties
     */
    public AdminToolProductionImpl(TreeProperties properties) {
        super(properties);
    }

    @Override
    protected void writeJSON(TreeProperties properties, JSONObject entireTree, JSONObject queryTree, long queryCount, long totalSqlTime, int txnCount) {
        String fileName = constructFileName(properties.getRequestUri());
        String timeStamp = DATE_FORMAT.format(Instant.now());
        JSONObject additionalMeta = new JSONObject();
        additionalMeta.put("requestUri", getTruncatedRequestUri(properties.getRequestUri()));
        additionalMeta.put("source", new JSONObject().put("owner", String.valueOf(properties.getZuid())).put("dc", MethodMonitorConfigProvider.getInstance().getDataCentre()));
        additionalMeta.put("sharedAccess", new JSONArray().put(String.valueOf(properties.getZuid())));
        additionalMeta.put("queryCount", queryCount);
        // Each tracking flag requires both a built tree and the feature being enabled for the
        // request.
        additionalMeta.put("methodTracking", Objects.nonNull(entireTree) && properties.isMethodTrackingEnabled());
        additionalMeta.put("queryTracking", Objects.nonNull(queryTree) && properties.isQueryTrackingEnabled());
        additionalMeta.put("responseTime", properties.getResponseTimeInMillis());
        additionalMeta.put("totalSqlTime", totalSqlTime);
        additionalMeta.put("txnCount", txnCount);
        additionalMeta.put("fileName", fileName);
        additionalMeta.put("requestedAt", timeStamp);
        // -1 is treated as a sentinel, so totalMemoryUsed is omitted rather than written as -1.
        if (properties.getMemoryUsed() != -1) {
            additionalMeta.put("totalMemoryUsed", properties.getMemoryUsed());
        }
        // Reassigned before each upload so each object gets a fresh config with its own TTL.
        ObjectCreateConfig objectCreateConfig;
        if (queryTree != null) {
            // Insights become their own object and are then removed from queryTree, so the query
            // object uploaded next does not repeat them.
            if (queryTree.has("queryInsights")) {
                JSONObject queryInsights = queryTree.getJSONObject("queryInsights");
                objectCreateConfig = getObjectConfig(MethodMonitorConfigurationUtil.getTtlForStratusInSeconds());
                String insightsFilename = STRATUS_MM_INSIGHTS_PREFIX + fileName;
                writeJSONToStratus(queryInsights, insightsFilename, objectCreateConfig);
                additionalMeta.put("insightsFileName", insightsFilename);
                queryTree.remove("queryInsights");
            }
            // The query tree takes the query-view TTL, which may differ from the TTL given to
            // insights, method tree and metadata.
            objectCreateConfig = getObjectConfig(MethodMonitorConfigurationUtil.getTtlForStratusQueryViewInSeconds());
            String queryFileName = STRATUS_QUERYTREE_PREFIX + fileName;
            writeJSONToStratus(queryTree, queryFileName, objectCreateConfig);
            additionalMeta.put("queryFileName", queryFileName);
        }
        // Query-only runs build no method tree, so nothing is uploaded or listed for it.
        if (Objects.nonNull(entireTree)) {
            objectCreateConfig = getObjectConfig(MethodMonitorConfigurationUtil.getTtlForStratusInSeconds());
            writeJSONToStratus(entireTree, STRATUS_METHODTREE_PREFIX + fileName, objectCreateConfig);
            additionalMeta.put("methodFileName", STRATUS_METHODTREE_PREFIX + fileName);
        }
        // Uploaded last so it already lists every object name added above; failed uploads above
        // are only logged, so it may still name an object that was not stored.
        objectCreateConfig = getObjectConfig(MethodMonitorConfigurationUtil.getTtlForStratusInSeconds());
        writeJSONToStratus(additionalMeta, STRATUS_MM_META_PREFIX + fileName, objectCreateConfig);
    }

    /**
     * Builds a config with the given TTL and no metadata string.
     */
    private ObjectCreateConfig getObjectConfig(long ttl) {
        return getObjectConfig(ttl, null);
    }

    private ObjectCreateConfig getObjectConfig(long ttl, String additionalMeta) {
        ObjectCreateConfig objectCreateConfig = ObjectCreateConfig.newInstance();
        objectCreateConfig.setTTL(ttl);
        // Metadata is set only when a non-null string is given; otherwise the config keeps
        // whatever newInstance set.
        if (Objects.nonNull(additionalMeta)) {
            objectCreateConfig.setMetaData(additionalMeta);
        }
        return objectCreateConfig;
    }

    /**
     * The bucket data space is looked up on each upload; any exception from the lookup or the put
     * is logged and not rethrown, so one failed object does not stop the later uploads in
     * writeJSON.
     */
    private void writeJSONToStratus(JSONObject data, String filePath, ObjectCreateConfig objectCreateConfig) {
        try {
            CommonBeanImpl.getInstance(MethodMonitorConfigurationUtil.getStratusBucketDataSpace()).putMMFile(objectCreateConfig, data, filePath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while writing tree to stratus ", e);
        }
    }
}
