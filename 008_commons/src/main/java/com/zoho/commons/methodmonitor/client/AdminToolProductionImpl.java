/*
 * Stores a request's monitoring trees as objects in Stratus bucket storage through CommonBeanImpl,
 * as the storage step of the run() flow in AdminToolMode. The query tree, if present, is written
 * first under the MM_QUERY_ prefix. The method tree is always written under MM_MAIN_. A meta JSON
 * naming the owner, the query file and the totals is attached to it as object metadata rather than
 * stored as a separate object. Each write logs its own failure, so a failed query write does not
 * stop the main one.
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
    protected void writeJSON(TreeProperties treeProperties, JSONObject entireTree,
        JSONObject queryTree, long queryCount, long totalSqlTime, int txnCount) {
            String fileName= constructFileName(treeProperties.getRequestUri());
            JSONObject additionalMeta = new JSONObject();
            additionalMeta.put("requestUri" , getTruncatedRequestUri(treeProperties.getRequestUri()));
            additionalMeta.put("owner" , treeProperties.getZuid());
            additionalMeta.put("queryCount", queryCount);
            additionalMeta.put("methodTracking", treeProperties.isMethodTrackingEnabled());
            additionalMeta.put("queryTracking",treeProperties.isQueryTrackingEnabled());
            additionalMeta.put("responseTime",treeProperties.getResponseTimeInMillis());
            additionalMeta.put("totalSqlTime", totalSqlTime);
            additionalMeta.put("txnCount", txnCount);
            if (queryTree != null) {
                ObjectParams queryObjectParams = getObjectParams(604800L);
                String queryFileName = STRATUS_QUERYTREE_PREFIX+fileName;
                writeJSONToStratus(queryTree, queryFileName , queryObjectParams);
                additionalMeta.put("queryFileName" , queryFileName);
            }
            ObjectParams mainObjectParams = getObjectParams(604800L, additionalMeta.toString());
            // A null method tree still produces an empty object, so every request gets an MM_MAIN_
            // entry that getMMFiles can list and that carries the meta.
            writeJSONToStratus(entireTree != null ? entireTree : new JSONObject(), STRATUS_MAINTREE_PREFIX+fileName, mainObjectParams);  
    }
    private ObjectParams getObjectParams(long ttl) {
        return getObjectParams(ttl, null);
    }
    private ObjectParams getObjectParams(long ttl, String additionalMeta) {
        ObjectParams objectParams = ObjectParams.instance();
        objectParams.setTTL(604800L);
        if(Objects.nonNull(additionalMeta)) {
            objectParams.addAdditionalMetaData(additionalMeta);
        }
        return objectParams;
    }
    private void writeJSONToStratus(JSONObject data, String fileName, ObjectParams objectParams) {
        try {
            // Looks up the bean in the "public" data space on every write. Exceptions from the
            // lookup or the storage are logged here and not rethrown.
            CommonBeanImpl.getInstance("public").putMMFile(objectParams, data, fileName);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while writing tree to stratus ",e);
        }
    }    
 }
