/*
 * Uploads one request's trees to stratus storage through CommonBeanImpl instead of writing local
 * files. The query tree, if present, is uploaded first as its own object with a 30-day TTL. Its
 * name is then recorded in the metadata. The metadata does not become a separate object: it is
 * serialized and attached as object metadata to the main tree upload, which also has a 30-day TTL.
 * Unlike the local mode, the record carries the owner's zuid and no timestamp or file name.
 */
package com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.admintool;

import com.zoho.commons.agent.methodmonitor.MethodMonitorConfigurationUtil;
import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.commons.methodmonitor.client.CommonBeanImpl;
import com.zoho.commons.methodmonitor.client.dataholder.TreeProperties;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * To write tree directly to stratus
 *
 */
public class AdminToolProductionImpl extends AdminToolMode {

	 private static final Logger LOGGER = Logger.getLogger(AdminToolProductionImpl.class.getName());
	
	public AdminToolProductionImpl(TreeProperties treeProperties) {
		super(treeProperties);
	}
	
	@Override
	protected void writeJSON(TreeProperties treeProperties,JSONObject entireTree ,JSONObject queryTree, long queryCount, long totalSqlTime, int txnCount) {
		String fileName = constructFileName(treeProperties.getRequestUri());
		
		/* Additional Information */
		JSONObject additionalMeta = new JSONObject();
		additionalMeta.put("requestUri", getTruncatedRequestUri(treeProperties.getRequestUri()));
		additionalMeta.put("owner", treeProperties.getZuid());
		additionalMeta.put("queryCount", queryCount);
		additionalMeta.put("methodTracking", Objects.nonNull(entireTree) && treeProperties.isMethodTrackingEnabled());
		additionalMeta.put("queryTracking", Objects.nonNull(queryTree) && treeProperties.isQueryTrackingEnabled());
		additionalMeta.put("responseTime", treeProperties.getResponseTimeInMillis());
		additionalMeta.put("totalSqlTime", totalSqlTime);
		additionalMeta.put("txnCount",txnCount);
		
		if(treeProperties.getMemoryUsed() != -1L) {
			additionalMeta.put("totalMemoryUsed", treeProperties.getMemoryUsed());
		}
		
		/* Query Stratus Tree */
		if(queryTree != null) {
			// 2592000 = 30 × 24 × 3600, so the TTL is thirty days counted in seconds.
			ObjectCreateConfig queryObjectCreateConfig = getObjectConfig(2592000l /* 30 days */);
			String queryFileName = STRATUS_QUERYTREE_PREFIX + fileName;
			// The query upload must come first so that its name is already in additionalMeta when
			// that record is serialized for the main object.
			writeJSONToStratus(queryTree, queryFileName, queryObjectCreateConfig);
			additionalMeta.put("queryFileName", queryFileName);
		}
		
		/* Main Stratus Tree */
		ObjectCreateConfig mainObjectCreateConfig = getObjectConfig(2592000l /* 30 days */, additionalMeta.toString());
		writeJSONToStratus(entireTree, STRATUS_MAINTREE_PREFIX + fileName, mainObjectCreateConfig);
	
	}
	
	/**
	 * Method to configure tree
	 * @param ttl
	 * @return
	 */
	private ObjectCreateConfig getObjectConfig(long ttl) {
		// Passing null means no metadata is set on the object.
		return getObjectConfig(ttl, null);
	}
	
	/**
	 * Method to configure tree
	 * @param ttl
	 * @param metadata
	 * @return
	 */
	private ObjectCreateConfig getObjectConfig( long ttl, String metadata) {
		ObjectCreateConfig objectCreateConfig = ObjectCreateConfig.newInstance();
		objectCreateConfig.setTTL(ttl);
		
		if(Objects.nonNull(metadata)) {
			objectCreateConfig.setMetaData(metadata);
		}
		return objectCreateConfig;
	}
	
	
	/**
	 * Method to write trees to stratus
	 * @param data
	 * @param fileName
	 * @param objectCreateConfig
	 */
	private void writeJSONToStratus(JSONObject data, String fileName, ObjectCreateConfig objectCreateConfig) {
		try {
			// Errors are logged and swallowed, so a failed query upload does not stop the main
			// tree upload.
			CommonBeanImpl.getInstance(MethodMonitorConfigurationUtil.getStratusBucketDataSpace()).putMMFile(objectCreateConfig, data, fileName);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while writing tree to stratus ", e);
		}
	}
}
