package com.zoho.commons.file.stratus;

import com.zoho.commons.exception.ZCLException;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import org.json.JSONObject;

/**
 * The StratusAccessApi class provides methods to interact with buckets and objects in Stratus.
 */
public class StratusAccessApi {

  /**
   * Creates a new bucket with the specified name.
   *
   * @param bucketName The name of the bucket to be created.
   * @param isVersioned True if the bucket should support versioning, false otherwise.
   * @param isEncrypted True if the objects in the bucket should be encrypted, false otherwise.
   * @throws ZCLException If an error occurs while creating the bucket.
   */
  public static void createBucket(String bucketName, boolean isVersioned, boolean isEncrypted) {
    // No owner ZUID is passed to the request.
    createBucket(bucketName, isVersioned, isEncrypted, null);
  }

  /**
   * Creates a new bucket with the specified name, versioning option, encryption option, and bucket owner ZUID.
   *
   * @param bucketName    The name of the bucket to be created.
   * @param isVersioned   True if the bucket should support versioning, false otherwise.
   * @param isEncrypted   True if the objects in the bucket should be encrypted, false otherwise.
   * @param bucketOwnerZuid The ZUID of the bucket owner.
   * @throws ZCLException If an error occurs while creating the bucket.
   */
  public static void createBucket(String bucketName, boolean isVersioned, boolean isEncrypted, Long bucketOwnerZuid) throws ZCLException {
    try {
      StratusClientAPI.createBucket(Bucket.getAsJson(bucketName, isVersioned, isEncrypted, bucketOwnerZuid));
    } catch (ZOSException e) {
      throw new ZCLException(e);
    }
  }

  /**
   * Retrieves information about the specified bucket.
   *
   * @param bucketName The name of the bucket.
   * @return An object representing the bucket information, or null if the bucket does not exist.
   * @throws ZCLException If an error occurs while retrieving bucket information.
   */
  public static Bucket getBucket(String bucketName) throws ZCLException {
    try {
      // The caller passes the plain name; the service prefix is added here. For example, "docs"
      // becomes "svc-12-docs".
      return Bucket.wrap(StratusClientAPI.headBucket(StratusUtil.getModifiedBucketName(bucketName)));
    } catch (ZOSException e) {
      // A missing bucket is reported as null, not as an exception. Every other ZOSException is
      // wrapped in ZCLException.
      if (e.getErrorCode() == ZOSException.ErrorCode.BUCKET_NOT_FOUND) {
        return null;
      }
      throw new ZCLException(e);
    }
  }

  /**
   * Deletes the specified bucket.
   *
   * @param bucketName The name of the bucket to delete.
   * @throws ZCLException If an error occurs while deleting the bucket.
   */
  public static void deleteBucket(String bucketName) throws ZCLException {
    // Reuses the create payload with versioning and encryption both false, then adds "force": true
    // to the delete request.
    JSONObject jsonObject = Bucket.getAsJson(bucketName, false, false, null);
    jsonObject.put("force", true);
    try {
      StratusClientAPI.deleteBucket(jsonObject);
    } catch (ZOSException e) {
      throw new ZCLException(e);
    }
  }
}
