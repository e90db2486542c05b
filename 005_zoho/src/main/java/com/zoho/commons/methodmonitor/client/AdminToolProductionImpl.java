/*
 * Stores one method-monitor result in the Stratus bucket through the MMBean-RT bean of the public
 * data space. The query tree, if any, goes under MM_QUERY_ plus the file name. The main tree then
 * goes under MM_MAIN_ with a metadata JSON string attached to the object: request URI, owner from
 * getZuid, query count and query file name. Upload failures are logged and swallowed. If the query
 * upload fails, the main tree is still stored and its metadata still names the query file.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.file.stratus.ObjectParams;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AdminToolProductionImpl extends AdminToolMode {
	
	private static final Logger LOGGER = Logger.getLogger(AdminToolProductionImpl.class.getName());
	
	public AdminToolProductionImpl(TreeProperties treeProperties){
		super(treeProperties);
	}

	@Override
	protected void writeJSON(TreeProperties treeProperties, JSONObject entireTree, JSONObject queryTree, long queryCount) {
		String fileName = super.constructFileName(treeProperties.getRequestUri());
		JSONObject additionalMeta = new JSONObject();
		additionalMeta.put("requestUri", super.getTruncatedRequestUri(treeProperties.getRequestUri()));
		additionalMeta.put("owner", treeProperties.getZuid());
		additionalMeta.put("queryCount", queryCount);

		if(queryTree!=null) {

			// Both objects get the same TTL value of 604800. The query object carries no metadata
			// of its own, because the main object's metadata points to it.
			ObjectParams queryObjectParams = this.getObjectParams(604800L);
			
			String queryFileName = STRATUS_QUERYTREE_PREFIX+fileName;
			writeJSONToStratus(queryTree, queryFileName, queryObjectParams);
			additionalMeta.put("queryFileName", queryFileName);
		}

		// The metadata is turned into a string only after queryFileName has been added, so the
		// query branch has to run first.
		ObjectParams mainObjectParams = this.getObjectParams(604800L, additionalMeta.toString());
		writeJSONToStratus(entireTree, STRATUS_MAINTREE_PREFIX+fileName, mainObjectParams);
	}
	
	private ObjectParams getObjectParams(long ttl){
		return this.getObjectParams(ttl, null);
	}
	
	private ObjectParams getObjectParams(long ttl, String additionalMeta){
		ObjectParams objectParams =  ObjectParams.instance();
		objectParams.setTTL(604800L);
		if(Objects.nonNull(additionalMeta)) {
			objectParams.addAdditionalMetaData(additionalMeta);
		}
		return objectParams;
	}
	
	private void writeJSONToStratus(JSONObject data, String fileName, ObjectParams objectParams){
		try {
			CommonBeanImpl.getInstance("public").putMMFile(objectParams, data, fileName);
		} catch (Exception e1) {
			LOGGER.log(Level.SEVERE, "Exception while writing tree to stratus ", e1);
		}
	}
}
