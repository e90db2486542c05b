/*
 * Stores a request's monitoring trees as local JSON files under MM_TREE_DIR, as the storage step
 * of the run() flow in AdminToolMode. writeJSON creates the directory if needed and writes the
 * method tree and the query tree when each is present. It then always writes a meta file recording
 * the request, its timestamp, the file names and the query and timing totals. Each file write logs
 * its own IOException, so a failed write does not stop the later ones.
 */
package com.zoho.commons.methodmonitor.client;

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
    
    private static final Logger LOGGER = Logger.getLogger(AdminToolDevImpl.class.getName());
    /**
     * Shared by the pool threads, and SimpleDateFormat is not thread-safe, hence the synchronized
     * block around format.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    
    public AdminToolDevImpl(TreeProperties treeProperties) {
        super(treeProperties);
    }
    private void writeJSONAsFile(String fileName, JSONObject data) {
        // Opened in append mode, so a second write with the same file name adds another JSON
        // object after the first instead of replacing it.
        try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter(fileName + ".json", true))) {
            data.write(fileWriter);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while writing tree to Local :: " + e.getMessage(), e);
        }  
    }

    @Override
    protected void writeJSON(TreeProperties treeProperties, JSONObject entireTree,
        JSONObject queryTree, long queryCount, long totalSqlTime, int txnCount) {
            String requestUri = treeProperties.getRequestUri();
            String fileName = constructFileName(treeProperties.getRequestUri());
            String timeStamp;
            synchronized (DATE_FORMAT) {
                timeStamp = DATE_FORMAT.format(System.currentTimeMillis());
            }
            File dir = new File(MM_TREE_DIR);
            if (!dir.exists()) {
                // mkdir creates only the last directory level, so the parent path must already
                // exist.
                dir.mkdir();
                LOGGER.log(Level.SEVERE, "MM Tree directory is created");
            }
            if (Objects.nonNull(entireTree)) {
                writeJSONAsFile(MM_TREE_DIR + File.separator + fileName, entireTree);
            }
            JSONObject additionalMeta = new JSONObject();
            additionalMeta.put("requestUri" ,getTruncatedRequestUri(requestUri));
            additionalMeta.put("requestedAt", timeStamp);
            // The main tree file has no prefix, while the query tree file gets
            // STRATUS_QUERYTREE_PREFIX; both are named from the same base name.
            additionalMeta.put("fileName", fileName);
            additionalMeta.put("queryCount", queryCount);
            additionalMeta.put("methodTracking", treeProperties.isMethodTrackingEnabled());
            additionalMeta.put("queryTracking",treeProperties.isQueryTrackingEnabled());
            additionalMeta.put("responseTime",treeProperties.getResponseTimeInMillis());
            additionalMeta.put("totalSqlTime", totalSqlTime);
            additionalMeta.put("txnCount", txnCount);
            if (queryTree != null) {
                writeJSONAsFile(MM_TREE_DIR + File.separator + STRATUS_QUERYTREE_PREFIX + fileName, queryTree);
                additionalMeta.put("queryFileName" , STRATUS_QUERYTREE_PREFIX+fileName);
            }
            writeJSONAsFile(MM_TREE_DIR + File.separator + fileName + "_MMmeta", additionalMeta); 
            
    }
}
