/*
 * Stores a monitored request's call tree as up to two JSON objects through putMMFile on the
 * "public" CommonBeanImpl instance, with request metadata attached to the main one. writeJSON
 * builds the metadata first and writes the query tree, when there is one, so that its file name
 * can go into that metadata. It then writes the main tree with the metadata attached. Both writes
 * use the same TTL, and failures are logged and swallowed.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.file.stratus.ObjectParams;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AdminToolProductionImpl extends AdminToolMode {

	private static final Logger LOGGER = Logger.getLogger(AdminToolProductionImpl.class.getName());

	public AdminToolProductionImpl(TreeProperties treeProperties) {
		super(treeProperties);
	}

	@Override
	protected void writeJSON(TreeProperties treeProperties, JSONObject entireTree, JSONObject queryTree, long queryCount, long totalSqlTime, int txnCount) {
		// Both objects share this base name and differ only by their MM_QUERY_ and MM_MAIN_
		// prefixes.
		String fileName = constructFileName(treeProperties.getRequestUri());
		JSONObject additionalMeta = new JSONObject();
		additionalMeta.put("requestUri", getTruncatedRequestUri(treeProperties.getRequestUri()));
		additionalMeta.put("owner", treeProperties.getZuid());
		additionalMeta.put("queryCount", queryCount);
		additionalMeta.put("methodTracking", treeProperties.isMethodTrackingEnabled());
		additionalMeta.put("queryTracking", treeProperties.isQueryTrackingEnabled());
		additionalMeta.put("responseTime", treeProperties.getResponseTimeInMillis());
		additionalMeta.put("totalSqlTime", totalSqlTime);
		additionalMeta.put("txnCount", txnCount);
		if (queryTree != null) {
			// 30*24*60*60 evaluates to 2,592,000, the number of seconds in 30 days.
			ObjectParams queryObjectParams = getObjectParams(30 * 24 * 60 * 60L);
			String queryFileName = "MM_QUERY_" + fileName;
			writeJSONToStratus(queryTree, queryFileName, queryObjectParams);
			// This is recorded even if the query write above failed, because writeJSONToStratus
			// catches its own exceptions.
			additionalMeta.put("queryFileName", queryFileName);
		}
		// The metadata is serialised only here, after queryFileName may have been added, so it
		// must stay after the query-tree branch.
		ObjectParams mainObjectParams = getObjectParams(30 * 24 * 60 * 60L, additionalMeta.toString());
		writeJSONToStratus(entireTree, "MM_MAIN_" + fileName, mainObjectParams);
	}

	private ObjectParams getObjectParams(long ttl) {
		return getObjectParams(ttl, null);
	}

	/**
	 * A null metadata string skips addAdditionalMetaData, which is how the query object ends up
	 * with a TTL only.
	 */
	private ObjectParams getObjectParams(long ttl, String additionalMeta) {
		ObjectParams objectParams = ObjectParams.instance();
		objectParams.setTTL(ttl);
		if (Objects.nonNull(additionalMeta)) {
			objectParams.addAdditionalMetaData(additionalMeta);
		}
		return objectParams;
	}

	private void writeJSONToStratus(JSONObject data, String fileName, ObjectParams objectParams) {
		try {
			// Any exception is caught so that a storage failure never propagates out of writeJSON.
			CommonBeanImpl.getInstance("public").putMMFile(objectParams, data, fileName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while writing tree to stratus ", e);
		}
	}
}
