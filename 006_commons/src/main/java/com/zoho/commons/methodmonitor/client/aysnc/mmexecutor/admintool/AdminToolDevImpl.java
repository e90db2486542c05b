/*
 * Writes a request's monitoring results to local JSON files for development use: the method tree,
 * the query tree and a meta file summarizing the request. writeJSON, the AdminToolMode hook,
 * derives a base file name from the request URI and creates the output directory if needed. It
 * then writes each file through writeJSONAsFile, which adds the ".json" suffix. For a base name X,
 * the files are X.json, MM_QUERY_X.json and X_MMmeta.json.
 */
package com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.admintool;

import com.zoho.commons.methodmonitor.client.MethodMonitorConfigProvider;
import com.zoho.commons.methodmonitor.client.dataholder.TreeProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AdminToolDevImpl extends AdminToolMode {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(AdminToolDevImpl.class.getName());
    /**
     * SimpleDateFormat is not thread-safe, so each format call is synchronized on this shared
     * instance.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    public AdminToolDevImpl(TreeProperties treeProperties) {
        super(treeProperties);
    }

    private void writeJSONAsFile(String fileName, JSONObject data) {
        // Opened in append mode, so writing to an existing name adds another JSON object after the
        // old content instead of replacing it. IOException is logged and not rethrown.
        try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter(fileName + ".json", true));) {
            data.write(fileWriter);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while writing tree to Local :: " + e.getMessage(), e);
        }
    }

    @Override
    protected void writeJSON(TreeProperties treeProperties, JSONObject methodTree, JSONObject queryTree, long queryCount,
            long aggregatedQueryDuration, int txnCount) {
        String requestUri = treeProperties.getRequestUri();
        String fileName = constructFileName(treeProperties.getRequestUri());
        String timeStamp;
        synchronized (AdminToolDevImpl.DATE_FORMAT) {
            timeStamp = AdminToolDevImpl.DATE_FORMAT.format(System.currentTimeMillis());
        }

        File dir = new File(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath());
        if (!dir.exists()) {
            // mkdir creates only the last path element, so the parent directory must already
            // exist.
            dir.mkdir();
            LOGGER.log(Level.SEVERE, "MM Tree directory is created");
        }

        // With no method tree, no main file is written, but the meta file below is still written.
        if (Objects.nonNull(methodTree)) {
            writeJSONAsFile(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath() + File.separator + fileName, methodTree);
        }

        JSONObject additionalMeta = new JSONObject();
        additionalMeta.put("requestUri", getTruncatedRequestUri(requestUri));
        additionalMeta.put("requestedAt", timeStamp);
        additionalMeta.put("fileName", fileName);
        additionalMeta.put("queryCount", queryCount);
        // Each tracking flag is true only when its tree is present and its tracking is enabled.
        additionalMeta.put("methodTracking", Objects.nonNull(methodTree) && treeProperties.isMethodTrackingEnabled());
        additionalMeta.put("queryTracking", Objects.nonNull(queryTree) && treeProperties.isQueryTrackingEnabled());
        additionalMeta.put("responseTime", treeProperties.getResponseTimeInMillis());
        additionalMeta.put("totalSqlTime", aggregatedQueryDuration);
        additionalMeta.put("txnCount", txnCount);
        // -1 marks memory as not measured, and the field is then left out of the meta file.
        if (treeProperties.getMemoryUsed() != -1) {
            additionalMeta.put("totalMemoryUsed", treeProperties.getMemoryUsed());
        }
        if (Objects.nonNull(queryTree)) {
            writeJSONAsFile(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath() + File.separator + "MM_QUERY_"
                    + fileName, queryTree);
            // Records the query file's name so a reader of the meta file can find it.
            additionalMeta.put("queryFileName", "MM_QUERY_" + fileName);
        }
        writeJSONAsFile(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath() + File.separator + fileName + "_MMmeta",
                additionalMeta);
    }
}
