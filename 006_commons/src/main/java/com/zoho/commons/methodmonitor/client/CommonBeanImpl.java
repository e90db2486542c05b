/*
 * Stores method-monitor JSON trees as objects in a Stratus bucket named "methodmonitor" and reads
 * them back. Every operation first goes through getBucket, which creates the bucket on first use
 * if it does not exist. putMMFile streams a JSON tree into a new object, getMMFiles lists the
 * stored main trees, and getMMTree parses one object back into a JSONObject. The static
 * getInstance methods return the bean registered as "MMBean-RT", optionally for a given data
 * space.
 */
package com.zoho.commons.methodmonitor.client;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.zoho.commons.file.stratus.Bucket;
import com.zoho.commons.file.stratus.ObjectInfo;
import com.zoho.commons.file.stratus.ObjectInfoWithContent;
import com.zoho.commons.file.stratus.StratusAccessApi;
import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.zos.sdk.application.exception.ZOSException;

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

    public void initialize(DataObject beanDO) throws Exception {
    }

    public static CommonBean getInstance() throws Exception {
        return (CommonBean) BeanUtil.lookup("MMBean-RT");
    }

    public static CommonBean getInstance(String dataSpaceName) throws Exception {
        return (CommonBean) BeanUtil.lookup("MMBean-RT", dataSpaceName);
    }

    /**
     * Looks the bucket up on every call and creates it, with both flags false, only when the
     * lookup returns null; it then looks it up again. ZOSException is wrapped in a
     * RuntimeException so the CommonBean methods need no checked handling.
     */
    private Bucket getBucket() {
        try {
            Bucket bucket = StratusAccessApi.getBucket(BUCKETNAME);
            if(Objects.nonNull(bucket)) {
                return bucket;
            }
            StratusAccessApi.createBucket(BUCKETNAME, false, false);
            return StratusAccessApi.getBucket(BUCKETNAME);
        } catch (ZOSException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void putMMFile(ObjectCreateConfig objectCreateConfig, JSONObject requestTree, String fileName) {
        // Closing the writer through try-with-resources flushes the buffered JSON into the object
        // stream. A failed write is only logged, while a ZOSException from creating the object is
        // rethrown unchecked.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                getBucket().createObject(fileName, objectCreateConfig)))) {
            requestTree.write(writer);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while putting methodmonitor in stratus :: " + e.getMessage(), e);
        } catch (ZOSException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ObjectInfo> getMMFiles() {
        try {
            // Only objects whose keys begin with "MM_MAIN_" are listed, so query and meta objects
            // stored under other prefixes are left out.
            return getBucket().getMultiObjectsInfo("MM_MAIN_", true);
        } catch (ZOSException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public JSONObject getMMTree(String key) {
        // Stays null when any step fails, because every exception below is caught and logged, so
        // callers must check for null.
        JSONObject treeObject = null;
        try {
            ObjectInfoWithContent objectInfo = getBucket().getObjectInfoWithContent(key);
            // requireNonNull turns a missing content stream into an exception, which the outer
            // catch logs; the stream is closed once parsing ends.
            try (InputStream inputStream = Objects.requireNonNull(objectInfo.getContentStream())) {
                treeObject = new JSONObject(new JSONTokener(inputStream));
            }
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting MM Tree {0} ::::{1}", new Object[] {e.getMessage(), e});
        }
        return treeObject;
    }
}
