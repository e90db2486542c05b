/*
 * Implements CommonBean over a single Stratus bucket named methodmonitor. putMMFile streams a JSON
 * tree into a new object, getMMFiles lists the main-tree objects, and getMMTree reads one back as
 * JSON. Every call goes through getBucket, which creates the bucket when it is missing. Callers
 * get an instance through getInstance, which looks up the MMBean-RT bean, optionally in a named
 * data space.
 */
package com.zoho.commons.methodmonitor.client;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.zoho.commons.file.stratus.Bucket;
import com.zoho.commons.file.stratus.ObjectInfo;
import com.zoho.commons.file.stratus.ObjectInfoWithContent;
import com.zoho.commons.file.stratus.ObjectParams;
import com.zoho.commons.file.stratus.StratusAccessApi;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CommonBeanImpl implements CommonBean{
    
    private static final Logger LOGGER = Logger.getLogger(CommonBeanImpl.class.getName());
    private static final String BUCKETNAME = "methodmonitor";

    public void initialize(DataObject beanDO) throws Exception {
    }
    
    public static CommonBean getInstance() throws Exception {
	return (CommonBean) BeanUtil.lookup("MMBean-RT");
    }

     public static CommonBean getInstance(String dataSpaceName) throws Exception {
        return (CommonBean) BeanUtil.lookup("MMBean-RT",dataSpaceName);
     }
     private Bucket getBucket() {

        // If the bucket is absent, it is created with both flags false and then fetched again, so
        // the first caller sets it up.
        Bucket bucket = StratusAccessApi.getBucket(BUCKETNAME);
        if (Objects.nonNull(bucket)) {
          return bucket;
        }
        StratusAccessApi.createBucket(BUCKETNAME, false, false);
        return StratusAccessApi.getBucket(BUCKETNAME);
    }
    @Override
    public void putMMFile(ObjectParams objectInfo, JSONObject requestTree, String fileName) {
        // Closing the writer at the end of the block flushes the buffered JSON and closes the
        // object's output stream. IO failures are logged, not thrown.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(getBucket().createObject(fileName, objectInfo) ) ) ){
           requestTree.write(writer);
        }catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while putting methodmonitor in stratus :: " + e.getMessage(), e);
        }
    }

    @Override
    public List<ObjectInfo> getMMFiles() {
        // The MM_MAIN_ prefix matches the main-tree names written by AdminToolProductionImpl, so
        // query-tree objects are left out.
        return getBucket().getMultiObjectsInfo("MM_MAIN_", true);
    }

    @Override
    public JSONObject getMMTree(String key) {
        JSONObject treeObject = null;
        try {
            ObjectInfoWithContent objectInfo = getBucket().getObjectInfoWithContent(key);
            // Returns null on any failure, including a missing content stream, which
            // requireNonNull turns into an exception caught below.
            try (InputStream inputStream = Objects.requireNonNull(objectInfo.getContentStream())) {
                treeObject = new JSONObject(new JSONTokener(inputStream));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in getting MM Tree {0} ::::{1}",new Object[] { e.getMessage(), e });
        }
        return treeObject;
    }
}
