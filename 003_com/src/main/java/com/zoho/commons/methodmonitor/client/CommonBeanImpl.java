/*
 * Implements CommonBean on the bucket from MethodMonitorStratusUtil, fetching that bucket afresh
 * on each call. The static getInstance methods obtain the implementation by looking up the bean
 * named MMBean-RT, optionally for a given dataspace, instead of constructing it. Error handling
 * differs per method: some failures are logged and swallowed, some wrapped in RuntimeException,
 * and some passed straight to the caller.
 */
package com.zoho.commons.methodmonitor.client;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.zoho.commons.file.stratus.ObjectInfo;
import com.zoho.commons.file.stratus.ObjectInfoWithContent;
import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
    
    public void initialize(DataObject beaninstancedo) throws Exception {
    }

    public static CommonBean getInstance() throws Exception {
        return (CommonBean) BeanUtil.lookup("MMBean-RT");
    }

    public static CommonBean getInstance(String dataspace) throws Exception {
        return (CommonBean) BeanUtil.lookup("MMBean-RT", dataspace);
    }

    @Override
    public void putMMFile(ObjectCreateConfig objectCreateConfig, JSONObject allVal, String fileName) {
        // The writer wraps the new object's output stream, so closing it at the end of the try
        // flushes the buffered JSON and closes the object; an IOException is only logged, so the
        // caller gets no sign of failure.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(MethodMonitorStratusUtil.getBucket().createObject(fileName, objectCreateConfig)))) {
            allVal.write(writer);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while putting methodmonitor in stratus :: " + e.getMessage(), e);
        } catch (ZOSException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ObjectInfo> getMMFiles() {
        try {
            // Lists objects whose names begin with MM_META_; a store error becomes a
            // RuntimeException.
            return MethodMonitorStratusUtil.getBucket().getMultiObjectsInfo("MM_META_", false);
        } catch (ZOSException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public JSONObject getMMTree(String methodMonitorTreeFolder) {
        JSONObject treeObject = null;
        try {
            ObjectInfoWithContent objectInfo = MethodMonitorStratusUtil.getBucket().getObjectInfoWithContent(methodMonitorTreeFolder);
            // A null content stream fails at once with NullPointerException, which the outer catch
            // logs like any other error, so missing or unparsable content makes this method return
            // null.
            try (InputStream inputStream = Objects.requireNonNull(objectInfo.getContentStream())) {
                treeObject = new JSONObject(new JSONTokener(inputStream));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting MM Tree {0} ::::{1}", new Object[]{e.getMessage(), e});
        }
        return treeObject;
    }

    @Override
    public void trashObject(final String objectName) throws Exception {
        MethodMonitorStratusUtil.getBucket().trashObject(objectName);
    }

    @Override
    public OutputStream createObject(final String objectName, final ObjectCreateConfig config) throws Exception {
        return MethodMonitorStratusUtil.getBucket().createObject(objectName, config);
    }
}
