/*
 * Writes one method-monitor result as local JSON files under MM_TREE_DIR. It writes the full tree,
 * an optional query tree prefixed MM_QUERY_, and a file ending in _MMmeta. That last file records
 * the request URI, the timestamp, the query count and the names of the other files.
 * AdminToolMode.run builds the trees and calls writeJSON. Each file write logs and swallows its
 * own IOException, so one failed file does not stop the others.
 */
package com.zoho.commons.methodmonitor.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AdminToolDevImpl extends AdminToolMode {
	
	private static final Logger LOGGER = Logger.getLogger(AdminToolDevImpl.class.getName());
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	
	public AdminToolDevImpl(TreeProperties treeProperties){
		super(treeProperties);
	}

	private void writeJSONAsFile(String fileName, JSONObject data) {
		// The file opens in append mode and gets a .json suffix, so writing the same name twice
		// puts both objects into one file.
		try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter(fileName + ".json", true))){
			data.write(fileWriter);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception while writing tree to Local :: " + e.getMessage() , e);
		}
	}

	@Override
	protected void writeJSON(TreeProperties treeProperties, JSONObject entireTree, JSONObject queryTree, long queryCount) {
		String requestUri = treeProperties.getRequestUri();
		String fileName = super.constructFileName(treeProperties.getRequestUri());
		String timeStamp;
		// SimpleDateFormat keeps mutable state, so the shared instance is locked while it formats.
		synchronized (DATE_FORMAT) {
			timeStamp = DATE_FORMAT.format(System.currentTimeMillis());
		}
		File dir = new File(MM_TREE_DIR);
		if(!dir.exists()) {
			dir.mkdir();
			LOGGER.log(Level.SEVERE, "MM Tree directory is created");
		}

		writeJSONAsFile(MM_TREE_DIR+File.separator+fileName, entireTree);

		JSONObject additionalMeta = new JSONObject();
		additionalMeta.put("requestUri", super.getTruncatedRequestUri(requestUri));
		additionalMeta.put("requestedAt", timeStamp);
		// The names stored in the metadata leave out the directory and the .json suffix that
		// writeJSONAsFile adds.
		additionalMeta.put("fileName", fileName);
		additionalMeta.put("queryCount", queryCount);

		if(queryTree!=null) {
			writeJSONAsFile(MM_TREE_DIR+File.separator+"MM_QUERY_"+fileName, queryTree);
			additionalMeta.put("queryFileName", "MM_QUERY_"+fileName);
		}
		writeJSONAsFile(MM_TREE_DIR+File.separator+fileName+"_MMmeta", additionalMeta);
	}
}
