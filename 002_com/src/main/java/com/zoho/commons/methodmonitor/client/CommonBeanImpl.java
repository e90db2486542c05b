/*
 * Stores JSON trees as objects in the single bucket named by BUCKETNAME through StratusAccessApi,
 * creating the bucket on first use. Every public operation goes through getBucket, so each call
 * looks the bucket up again. Writing streams the JSON directly into a new object. Listing queries
 * the bucket with the MM_MAIN_ string. Reading parses an object's content back into a JSONObject.
 * putMMFile and getMMFiles rethrow ZOSException unchecked, while getMMTree logs any failure and
 * returns null.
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

public class CommonBeanImpl implements CommonBean{

  private static final Logger LOGGER = Logger.getLogger(CommonBeanImpl.class.getName());

  private static final String BUCKETNAME = "methodmonitor";

  public void initialize(DataObject beanDO) throws Exception {
  }

  /**
   * Callers get instances through the bean registry under the MMBean-RT name rather than by
   * constructing this class; the overload also passes a data space name to the lookup.
   */
  public static CommonBean getInstance() throws Exception{
    return (CommonBean) BeanUtil.lookup("MMBean-RT");
  }

  public static CommonBean getInstance(String dataSpaceName) throws Exception{
    return (CommonBean) BeanUtil.lookup("MMBean-RT", dataSpaceName);
  }

  // Returns the bucket, creating it first if it does not exist yet
  private Bucket getBucket(){
    // Nothing is cached, so every call makes a lookup; the create step runs only when that lookup
    // returns null.
    try {
      Bucket bucket = StratusAccessApi.getBucket(BUCKETNAME);

      if (bucket != null) {
        return bucket;
      }

      StratusAccessApi.createBucket(BUCKETNAME, false, false);
      return StratusAccessApi.getBucket(BUCKETNAME);
    } catch (ZOSException e) {
      // The wrap turns ZOSException into an unchecked exception, so putMMFile and getMMFiles can
      // fail with RuntimeException even though putMMFile otherwise only logs I/O errors.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void putMMFile(ObjectCreateConfig objectCreateConfig, JSONObject requestTree, String fileName) {
    // The writer wraps the new object's output stream, so closing it at the end of the try flushes
    // the JSON and closes that stream; the single-argument OutputStreamWriter uses the platform
    // default charset.
    try (Writer writer = new BufferedWriter(new OutputStreamWriter(getBucket().createObject(fileName, objectCreateConfig)))) {
      requestTree.write(writer);
    } catch (IOException e) {
      // Write failures are only logged, so the caller cannot tell a failed or partial upload from
      // a successful one.
      LOGGER.log(Level.SEVERE,"Exception while putting methodmonitor in stratus :: "+ e.getMessage(), e);
    } catch (ZOSException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<ObjectInfo> getMMFiles() {
    try {
      // A failure to reach the bucket surfaces as RuntimeException rather than as an empty list.
      return getBucket().getMultiObjectsInfo("MM_MAIN_", true);
    } catch (ZOSException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public JSONObject getMMTree(String key) {
    JSONObject treeObject = null;
    try {
      // Any exception from here on, including a null objectInfo or a null stream, is caught below
      // and leaves treeObject null, so callers must null-check the result.
      ObjectInfoWithContent objectInfo = getBucket().getObjectInfoWithContent(key);
      // requireNonNull turns a missing stream into a NullPointerException that the outer catch
      // handles, and try-with-resources closes the stream once parsing finishes.
      try (InputStream inputStream = Objects.requireNonNull(objectInfo.getContentStream())) {
        treeObject = new JSONObject(new JSONTokener(inputStream));
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception in getting MM Tree {0} ::::{1}", new Object[]{e.getMessage(), e});
    }
    return treeObject;
  }
}
