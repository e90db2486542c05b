/*
 * Stratus-backed CommonBean in which every call goes through the methodmonitor bucket, which
 * getBucket creates if it is missing. putMMFile streams a JSON tree into a new object. getMMFiles
 * lists the objects whose names start with MM_MAIN_, and getMMTree parses one object's content
 * back into JSON. Callers get an instance through getInstance, which looks up the MMBean-RT bean,
 * optionally in a named data space.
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

public class CommonBeanImpl implements CommonBean {
    private static final Logger LOGGER = Logger.getLogger(CommonBeanImpl.class.getName());
    private static final String BUCKETNAME = "methodmonitor";

    /**
     * The bean initialization hook does nothing here.
     */
    public void initialize(DataObject beanDO) throws Exception {

    }

    public static CommonBean getInstance() throws Exception {
        return (CommonBean) BeanUtil.lookup("MMBean-RT");
    }
    
    public static CommonBean getInstance(String dataSpaceName) throws Exception {
        return (CommonBean) BeanUtil.lookup("MMBean-RT", dataSpaceName);
    }

    /**
     * Fetches the bucket; if that returns null, it creates the bucket, looks it up again and
     * returns that second result.
     */
    private Bucket getBucket(){
        Bucket bucket = StratusAccessApi.getBucket(BUCKETNAME);
        if(Objects.nonNull(bucket)){
            return bucket;
        }
        StratusAccessApi.createBucket(BUCKETNAME, false, false);
        return StratusAccessApi.getBucket(BUCKETNAME);
    }
    
    @Override
    public void putMMFile(ObjectParams objectInfo, JSONObject requestTree, String fileName) {
        // The writer encodes with the platform default charset, and closing it at the end of the
        // try flushes and closes the object's stream. Only IOException is caught, so a runtime
        // exception from JSON writing reaches the caller.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(this.getBucket()
				.createObject(fileName, objectInfo)))) {
            
        	requestTree.write(writer);
            
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE,"Exception while putting methodmonitor in stratus :: " + e.getMessage() , e);
        }
    }

    @Override
    public List<ObjectInfo> getMMFiles() {
        return this.getBucket().getMultiObjectsInfo(AdminToolMode.STRATUS_MAINTREE_PREFIX, true);
    }

    @Override
    public JSONObject getMMTree(String key) {
        JSONObject treeObject = null;

        try
        {
            
        	ObjectInfoWithContent objectInfo = this.getBucket().getObjectInfoWithContent(key);
            
            // The method returns null when the object has no content stream or when fetching or
            // parsing fails.
            if (objectInfo.getContentStream() != null)
            {
                try(InputStream inputStream = objectInfo.getContentStream())
                {
                	treeObject = new JSONObject(new JSONTokener(inputStream));	
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getting MM Tree {0} ::::{1}", new Object[]{e.getMessage(), e});
        }

        return treeObject;
    }

}
