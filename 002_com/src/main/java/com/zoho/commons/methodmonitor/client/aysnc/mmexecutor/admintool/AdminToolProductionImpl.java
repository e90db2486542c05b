/*
 * Uploads a monitored request's method tree, and its query tree when there is one, as JSON objects
 * through putMMFile, each with a 30-day TTL. writeJSON builds one metadata object: request URI,
 * owner, counts, timings, which trackers produced data, and memory when it is known. That metadata
 * is attached only to the main object. The query object is written first so that its name can be
 * recorded in that metadata. Each upload catches and logs its own exceptions, so a failed query
 * upload does not stop the main upload.
 */
package com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.admintool;

import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.commons.methodmonitor.client.CommonBeanImpl;
import com.zoho.commons.methodmonitor.client.dataholder.TreeProperties;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AdminToolProductionImpl extends AdminToolMode{

	private static final Logger LOGGER = Logger.getLogger(AdminToolProductionImpl.class.getName());

	public AdminToolProductionImpl(TreeProperties treeproperties) {
		super(treeproperties);
	}

	@Override
	protected void writeJSON(TreeProperties treeProperties, JSONObject entireTree, JSONObject queryTree, long queryCount, long totalSqlTime, int txnCount) {
		String fileName = constructFileName(treeProperties.getRequestUri());
		JSONObject additionalMeta = new JSONObject();
		additionalMeta.put("requestUri", getTruncatedRequestUri(treeProperties.getRequestUri()));
		additionalMeta.put("owner", treeProperties.getZuid());
		additionalMeta.put("queryCount", queryCount);
		// True only when a method tree was passed and method tracking is enabled; a null tree
		// reports false even if tracking is on.
		additionalMeta.put("methodTracking", Objects.nonNull(entireTree) && treeProperties.isMethodTrackingEnabled());
		additionalMeta.put("queryTracking", Objects.nonNull(queryTree) && treeProperties.isQueryTrackingEnabled());
		additionalMeta.put("responseTime", treeProperties.getResponseTimeInMillis());
		additionalMeta.put("totalSqlTime", totalSqlTime);
		additionalMeta.put("txnCount", txnCount);
		// A memory value of -1 means no measurement, so the key is left out instead of being
		// stored as -1.
		if(treeProperties.getMemoryUsed() != -1) {
			additionalMeta.put("totalMemoryUsed", treeProperties.getMemoryUsed());
		}
		if(queryTree != null) {
			// TTL of 30 days, in seconds
			ObjectCreateConfig queryObjectCreateConfig = getObjectConfig(2592000L);
			String queryFileName = "MM_QUERY_" + fileName;
			writeJSONToStratus(queryTree,queryFileName,queryObjectCreateConfig);
			// The main object's metadata names the query object so a reader can find the query
			// tree from the main object.
			additionalMeta.put("queryFileName",queryFileName);
		}
		// Uses the same 30-day TTL as the query object, so both objects expire together; only this
		// object gets the metadata string.
		ObjectCreateConfig mainObjectCreateConfig = getObjectConfig(2592000L,
																	additionalMeta.toString());
		writeJSONToStratus(entireTree,"MM_MAIN_"+ fileName, mainObjectCreateConfig);
	}

	private ObjectCreateConfig getObjectConfig(long ttl) {
		// Passing null skips setMetaData, so the query object carries no metadata.
		return getObjectConfig(ttl, null);
	}

	private ObjectCreateConfig getObjectConfig(long ttl, String additionalMeta) {
		ObjectCreateConfig objectCreateConfig = ObjectCreateConfig.newInstance();
		objectCreateConfig.setTTL(ttl);
		if(Objects.nonNull(additionalMeta)) {
			objectCreateConfig.setMetaData(additionalMeta);
		}
		return objectCreateConfig;
	}
	private void writeJSONToStratus(JSONObject data, String fileName, ObjectCreateConfig objectCreateConfig) {
		try {
			// Every upload goes through the instance obtained with the "public" key.
			CommonBeanImpl.getInstance("public").putMMFile(objectCreateConfig, data, fileName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while writing tree to stratus ", e);
		}
	}
}
