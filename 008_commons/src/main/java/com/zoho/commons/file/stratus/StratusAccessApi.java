/*
 * Static entry point for the bucket lifecycle: creating, looking up and force-deleting buckets by
 * their unprefixed name. Bucket.getAsJson or StratusUtil turns that name into the service-prefixed
 * stored name. A lookup returns a Bucket wrapper for object operations, or null when the bucket
 * does not exist; other SDK failures become ZCLException.
 */
package com.zoho.commons.file.stratus;

import com.zoho.commons.exception.ZCLException;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import org.json.JSONObject;

public class StratusAccessApi {

  /**
   * The constructor throws, so the class is used only through its static methods.
   */
  private StratusAccessApi() {
    throw new IllegalStateException("Not to be initialized");
  }

  public static void createBucket(String bucketName, boolean isVersioned, boolean isEncrypted) {
    createBucket(bucketName, isVersioned, isEncrypted, null);
  }

  public static void createBucket(String bucketName, boolean isVersioned, boolean isEncrypted, Long bucketOwnerZuid)
          throws ZCLException {
    try {
      StratusClientAPI.createBucket(Bucket.getAsJson(bucketName, isVersioned, isEncrypted, bucketOwnerZuid));
    }
    catch (ZOSException e) {
      throw new ZCLException(e);
    }
  }

  public static Bucket getBucket(String bucketName) throws ZCLException {
    try {
      return Bucket.wrap(StratusClientAPI.headBucket(StratusUtil.getModifiedBucketName(bucketName)));
    }
    catch (ZOSException e) {
      if (e.getErrorCode() == ZOSException.ErrorCode.BUCKET_NOT_FOUND) {
        return null;
      }
      throw new ZCLException(e);
    }
  }

  public static void deleteBucket(String bucketName) throws ZCLException {
    // Reuses the creation payload, so the name is prefixed the same way as in createBucket and
    // getBucket; force is added on top.
    JSONObject jsonObject = Bucket.getAsJson(bucketName, false, false, null);
    jsonObject.put("force", true);

    try {
      StratusClientAPI.deleteBucket(jsonObject);
    }
    catch (ZOSException e) {
      throw new ZCLException(e);
    }
  }

}
