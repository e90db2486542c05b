/*
 * Writes one monitored request's method tree, query tree, query insights and a metadata record as
 * JSON files in the configured local directory, implementing the writeJSON hook that
 * AdminToolMode.run calls after building the trees. Each file name is a fixed prefix plus a name
 * built from the request URI by constructFileName. The metadata file is written last and lists the
 * names of the other files written, so they can be found from it alone.
 */
package com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.admintool;

import com.zoho.commons.methodmonitor.client.MethodMonitorConfigProvider;
import com.zoho.commons.methodmonitor.client.dataholder.TreeProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminToolDevImpl extends AdminToolMode {
    private static final Logger LOGGER = Logger.getLogger(AdminToolDevImpl.class.getName());

    /**
     * constructor for Dev mode
     *
     * @param properties
     */
    public AdminToolDevImpl(TreeProperties properties) {
        super(properties);
    }

    /**
     * Appends .json and overwrites any existing file; an IOException is logged and not rethrown,
     * so one failed file does not stop the remaining writes.
     */
    private void writeJSONAsFile(String fileName, JSONObject data) {
        try(BufferedWriter fileWriter = new BufferedWriter(new FileWriter(fileName + ".json", false))) {
            data.write(fileWriter);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while writing tree to Local :: " + e.getMessage(), e);
        }
    }

    @Override
    protected void writeJSON(TreeProperties properties, JSONObject entireTree, JSONObject queryTree, long queryCount, long totalSqlTime, int txnCount) {
        String requestUri = properties.getRequestUri();
        String fileName = constructFileName(properties.getRequestUri());
        String timeStamp = DATE_FORMAT.format(Instant.now());
        // mkdir creates only the final directory level, so the configured path's parent must
        // already exist for the writes below to succeed.
        File dir = new File(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath());
        if (!dir.exists()) {
            dir.mkdir();
            LOGGER.log(Level.SEVERE, "MM Tree directory is created");
        }

        // A null method tree means none was built; then no MM_MAIN_ file is written and
        // methodFileName is left out of the metadata.
        if (Objects.nonNull(entireTree)) {
            writeJSONAsFile(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath() + File.separator + STRATUS_METHODTREE_PREFIX + fileName, entireTree);
        }

        JSONObject additionalMeta = new JSONObject();
        additionalMeta.put("requestUri", getTruncatedRequestUri(requestUri));
        additionalMeta.put("requestedAt", timeStamp);
        additionalMeta.put("fileName", fileName);
        // sharedAccess starts as a one-element array holding the same zuid string used as owner.
        additionalMeta.put("source", new JSONObject().put("owner", String.valueOf(properties.getZuid())).put("dc", MethodMonitorConfigProvider.getInstance().getDataCentre()));
        additionalMeta.put("sharedAccess", new JSONArray().put(String.valueOf(properties.getZuid())));
        if (Objects.nonNull(entireTree)) {
            additionalMeta.put("methodFileName", STRATUS_METHODTREE_PREFIX + fileName);
        }
        additionalMeta.put("queryCount", queryCount);
        // Each tracking flag is true only when that tree was built and the feature was enabled for
        // the request.
        additionalMeta.put("methodTracking", Objects.nonNull(entireTree) && properties.isMethodTrackingEnabled());
        additionalMeta.put("queryTracking", Objects.nonNull(queryTree) && properties.isQueryTrackingEnabled());
        additionalMeta.put("responseTime", properties.getResponseTimeInMillis());
        additionalMeta.put("totalSqlTime", totalSqlTime);
        additionalMeta.put("txnCount", txnCount);

        // -1 is treated as a sentinel, so totalMemoryUsed is omitted rather than written as -1.
        if (properties.getMemoryUsed() != -1) {
            additionalMeta.put("totalMemoryUsed", properties.getMemoryUsed());
        }

        if (queryTree != null) {
            // Insights go to their own MM_INSIGHTS_ file and are removed from queryTree before it
            // is written, so the query file does not repeat them.
            if (queryTree.has("queryInsights")) {
                JSONObject queryInsights = queryTree.getJSONObject("queryInsights");
                writeJSONAsFile(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath() + File.separator + STRATUS_MM_INSIGHTS_PREFIX + fileName, queryInsights);
                additionalMeta.put("insightsFileName", STRATUS_MM_INSIGHTS_PREFIX + fileName);
                queryTree.remove("queryInsights");
            }
            writeJSONAsFile(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath() + File.separator + STRATUS_QUERYTREE_PREFIX + fileName, queryTree);
            additionalMeta.put("queryFileName", STRATUS_QUERYTREE_PREFIX + fileName);
        }
        writeJSONAsFile(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath() + File.separator + STRATUS_MM_META_PREFIX + fileName, additionalMeta);
    }
}
