/*
 * Writes one request's method tree, its query tree and a metadata record as JSON files in the
 * configured local MM directory. AdminToolMode.run builds the trees and counts, then calls
 * writeJSON here. Each tree goes to its own file named from the request URI, with the query tree's
 * name carrying the query prefix. A "_MMmeta" file records the counts, timing, tracking flags and
 * file names, and MMReader uses it to list and open the trees. Files are opened in append mode, so
 * a repeated name adds a second JSON object to the same file.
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

/**
 * To write tree locally in the form of JSON
 *
 */
public class AdminToolDevImpl extends AdminToolMode {
	
	 private static final Logger LOGGER = Logger.getLogger(AdminToolDevImpl.class.getName());
	
	/**
	 * SimpleDateFormat keeps mutable state and is shared across all instances, so each format call
	 * below is synchronized on it.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	
	public AdminToolDevImpl(TreeProperties treeProperties) {
		super(treeProperties);
	}
	
	/**
	 * Method to write JSON to local file
	 * @param fileName
	 * @param data
	 */
	private void writeJSONAsFile(String fileName,JSONObject data) {
		// The ".json" suffix is added only here, so callers pass bare names; MMReader.getTreeJSON
		// appends the same suffix when reading.
		try(BufferedWriter fileWriter = new BufferedWriter(new FileWriter(fileName+".json", true))) {
			data.write(fileWriter);
		} catch (IOException e) {
			// The failure is logged and not rethrown, so the later files for the same request are
			// still attempted.
			LOGGER.log( Level.SEVERE ,"Exception while writing tree to Local :: " + e.getMessage(), e );
		}
	}
	

	@Override
	protected void writeJSON(TreeProperties treeProperties,JSONObject entireTree ,JSONObject queryTree, long queryCount, long totalSqlTime, int txnCount) {
		String requestUri = treeProperties.getRequestUri();
		String fileName = constructFileName(treeProperties.getRequestUri());
		String timeStamp;
		synchronized (DATE_FORMAT) {
			timeStamp = DATE_FORMAT.format(System.currentTimeMillis());
		}
		
		File dir =  new File(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath());

		if(!dir.exists()) {
			dir.mkdir();
			LOGGER.log(Level.SEVERE, "MM Tree directory is created");
		}
		
		if(Objects.nonNull(entireTree)) {
			writeJSONAsFile(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath() + File.separator+fileName, entireTree);
		}
		
		/* Additional Information */
		JSONObject additionalMeta = new JSONObject();
		additionalMeta.put("requestUri", getTruncatedRequestUri(requestUri));
		additionalMeta.put("requestedAt", timeStamp);
		additionalMeta.put("fileName", fileName);
		additionalMeta.put("queryCount", queryCount);
		// Both flags are true only when the tree exists and tracking is enabled, so a null tree
		// always records false.
		additionalMeta.put("methodTracking", Objects.nonNull(entireTree) &&  treeProperties.isMethodTrackingEnabled());
		additionalMeta.put("queryTracking", Objects.nonNull(queryTree) && treeProperties.isQueryTrackingEnabled());
		additionalMeta.put("responseTime", treeProperties.getResponseTimeInMillis());
		additionalMeta.put("totalSqlTime", totalSqlTime);
		additionalMeta.put("txnCount",txnCount);
		// A value of -1 means memory was not measured, and the key is then left out of the record.
		if(treeProperties.getMemoryUsed() != -1L) {
			additionalMeta.put("totalMemoryUsed", treeProperties.getMemoryUsed());
		}
		
		/* Query Tree */
		if(queryTree != null) {
			writeJSONAsFile(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath() + File.separator+STRATUS_QUERYTREE_PREFIX+fileName, queryTree);
			// The stored name lets a reader find the query tree file from the metadata alone.
			additionalMeta.put("queryFileName", STRATUS_QUERYTREE_PREFIX+fileName);
		}

		// The metadata is written last, and "_MMmeta" plus ".json" gives names such as
		// "x_MMmeta.json", the suffix MMReader filters on.
		writeJSONAsFile(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath() + File.separator+fileName+"_MMmeta", additionalMeta);
	}
}
