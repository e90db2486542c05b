/*
 * Wraps a single ZOSBucket and turns each object operation into a JSON request for
 * StratusClientAPI. An ObjectImpl carries the key, the optional version and the TTL, and helper
 * methods then add the bucket name, a key prefix or the metadata flag before the call. Instances
 * come only from wrap, which StratusAccessApi.getBucket uses, while the static getAsJson builds
 * the creation payload with the service-prefixed name from StratusUtil. Each ZOSException is
 * rethrown as ZCLException, except in the single-object lookups, which return null when the key is
 * not found.
 */
package com.zoho.commons.file.stratus;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.google.common.base.Preconditions;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.io.ZCLOutputStream;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.conf.Configuration;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Bucket {

  /**
   * Built once when the class loads, from the stratus.internal.domain setting; getURLForRESTApi
   * appends the bucket name, object key and signature to it.
   */
  private static final String REST_API_URL_PREFIX =
          new StringBuilder("https://").append(Configuration.getString("stratus.internal.domain")).append("/storage/")
                  .toString();

  /**
   * Never null, because the constructor rejects null; every read and request goes through it.
   */
  private final ZOSBucket encapsulatingZOSBucket;

  private Bucket(ZOSBucket encapsulatingZOSBucket) {
    this.encapsulatingZOSBucket = Objects.requireNonNull(encapsulatingZOSBucket);
  }

  public Boolean isVersioned() {
    return this.encapsulatingZOSBucket.isVersioned();
  }

  public Boolean isEncrypted() {
    return this.encapsulatingZOSBucket.isDefaultEncryptionEnabled();
  }

  public OutputStream createObject(String objectKey, ObjectParams objectParams) throws ZCLException {
    // Because of this cast, objectParams must be an ObjectImpl or a ClassCastException is thrown;
    // the caller's own instance is changed by having its key set.
    ObjectImpl object = (ObjectImpl) objectParams;
    object.setKey(objectKey);

    try {
      // The request JSON carries no bucket name because the ZOSBucket itself is passed; the SDK
      // object's data stream is returned wrapped by ZCLOutputStream.
      return ZCLOutputStream.wrap(
              StratusClientAPI.createObject(this.encapsulatingZOSBucket, object.getAsJson()).getObjectData());
    }
    catch (ZOSException e) {
      throw new ZCLException(e);
    }
  }

  public ObjectInfo getObjectInfo(String objectKey) throws ZCLException {
    return getObjectInfo(objectKey, null, false);
  }

  public ObjectInfo getObjectInfo(String objectKey, boolean fetchAdditionalMetaData) throws ZCLException {
    return getObjectInfo(objectKey, null, fetchAdditionalMetaData);
  }

  public ObjectInfo getObjectInfo(String objectKey, String versionId) throws ZCLException {
    return getObjectInfo(objectKey, versionId, false);
  }

  /**
   * All other getObjectInfo overloads end up here with a null version, a false metadata flag, or
   * both. A null version leaves the version unset, and retrieveMeta is sent only when the flag is
   * true.
   */
  public ObjectInfo getObjectInfo(String objectKey, String versionId, boolean fetchAdditionalMetaData)
          throws ZCLException {
    ObjectImpl object = new ObjectImpl();
    object.setKey(objectKey);
    if (versionId != null) {
      object.setVersion(versionId);
    }
    JSONObject jsonObject = addAdditionalMetaDataFetchParam(addBucketName(object.getAsJson()), fetchAdditionalMetaData);

    try {
      return ObjectImpl.wrap(StratusClientAPI.headObject(jsonObject));
    }
    catch (ZOSException e) {
      // A missing key is a normal outcome and yields null, so callers must check for null; any
      // other SDK error becomes a ZCLException.
      if (e.getErrorCode() == ZOSException.ErrorCode.KEY_NOT_FOUND) {
        return null;
      }
      throw new ZCLException(e);
    }
  }

  public ObjectInfoWithContent getObjectInfoWithContent(String objectKey) throws ZCLException {
    return getObjectInfoWithContent(objectKey, null, false);
  }

  public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, boolean fetchAdditionalMetaData)
          throws ZCLException {
    return getObjectInfoWithContent(objectKey, null, fetchAdditionalMetaData);
  }

  public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, String versionId) throws ZCLException {
    return getObjectInfoWithContent(objectKey, versionId, false);
  }

  public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, String versionId,
          boolean fetchAdditionalMetaData) throws ZCLException {
    ObjectImpl object = new ObjectImpl();
    object.setKey(objectKey);
    if (versionId != null) {
      object.setVersion(versionId);
    }
    JSONObject jsonObject = addAdditionalMetaDataFetchParam(addBucketName(object.getAsJson()), fetchAdditionalMetaData);

    try {
      // The decryption id is the bucket's dataspace id. When that is blank it falls back to the
      // current service org's zsoid, and to null when there is no current org;
      // StratusClientHandlerImpl.getEncryptionDecryptionKey resolves it in the same order.
      String decryptionKey = this.encapsulatingZOSBucket.getDataspaceId();
      if (StringUtils.isBlank(decryptionKey)) {
        ServiceOrg serviceOrg = IAMUtil.getCurrentServiceOrg();
        decryptionKey = serviceOrg != null ? serviceOrg.getZsoid() : null;
      }
      jsonObject.put("decryptionId", decryptionKey);
      return ObjectImpl.wrap(StratusClientAPI.getObject(jsonObject));
    }
    catch (ZOSException e) {
      if (e.getErrorCode() == ZOSException.ErrorCode.KEY_NOT_FOUND) {
        return null;
      }
      throw new ZCLException(e);
    }
  }

  public List<ObjectInfo> getMultiObjectsInfo(String objectKeyPrefix) throws ZCLException {
    return getMultiObjectsInfo(objectKeyPrefix, false);
  }

  public List<ObjectInfo> getMultiObjectsInfo(String objectKeyPrefix, boolean fetchAdditionalMetaData)
          throws ZCLException {
    // addPrefixParam rejects a blank prefix with IllegalArgumentException before any request is
    // sent.
    JSONObject jsonObject =
            addAdditionalMetaDataFetchParam(addPrefixParam(new JSONObject(), objectKeyPrefix), fetchAdditionalMetaData);
    try {
      List<ZOSObject> objectsList = StratusClientAPI.listObjects(this.encapsulatingZOSBucket.getName(), jsonObject);
      // A null SDK result becomes an empty list; in either case the caller gets a list it cannot
      // modify.
      return objectsList != null ?
              Collections.unmodifiableList(objectsList.stream().map(ObjectImpl::wrap).collect(Collectors.toList())) :
              Collections.emptyList();
    }
    catch (ZOSException e) {
      throw new ZCLException(e);
    }
  }

  public void updateObjectTTL(String objectKey, long ttlInSeconds) {
    updateObjectTTL(objectKey, null, ttlInSeconds);
  }

  /**
   * Unlike resetObjectTTL, this request carries the TTL in seconds along with the key and the
   * optional version.
   */
  public void updateObjectTTL(String objectKey, String versionId, long ttlInSeconds) {
    ObjectImpl object = new ObjectImpl();
    object.setKey(objectKey).setTTL(ttlInSeconds);
    if (versionId != null) {
      object.setVersion(versionId);
    }

    try {
      StratusClientAPI.updateObjectExpiration(addBucketName(object.getAsJson()));
    }
    catch (ZOSException e) {
      throw new ZCLException(e);
    }
  }

  public void resetObjectTTL(String objectKey) {
    resetObjectTTL(objectKey, null);
  }

  /**
   * Sends only the key, the optional version and the bucket name, with no TTL value.
   */
  public void resetObjectTTL(String objectKey, String versionId) throws ZCLException {
    ObjectImpl object = new ObjectImpl();
    object.setKey(objectKey);
    if (versionId != null) {
      object.setVersion(versionId);
    }

    try {
      StratusClientAPI.resetObjectExpiration(addBucketName(object.getAsJson()));
    }
    catch (ZOSException e) {
      throw new ZCLException(e);
    }
  }

  public void trashObject(String objectKey) throws ZCLException {
    trashObject(objectKey, null);
  }

  /**
   * Removes one object, or one version when versionId is given; unlike the lookups, no error code
   * is turned into a null or a silent return.
   */
  public void trashObject(String objectKey, String versionId) throws ZCLException {
    ObjectImpl object = new ObjectImpl();
    object.setKey(objectKey);
    if (versionId != null) {
      object.setVersion(versionId);
    }

    try {
      StratusClientAPI.removeObject(addBucketName(object.getAsJson()));
    }
    catch (ZOSException e) {
      throw new ZCLException(e);
    }
  }

  public void trashMultiObjects(String objectKeyPrefix) {
    JSONObject jsonObject = addPrefixParam(new JSONObject(), objectKeyPrefix);
    try {
      // The prefix and the bucket name go in one request; a blank prefix has already failed in
      // addPrefixParam.
      StratusClientAPI.removeObjectsByPrefix(addBucketName(jsonObject));
    }
    catch (ZOSException e) {
      throw new ZCLException(e);
    }
  }

  public String getURLForRESTApi(String objectKey) throws ZCLException {
    // A blank key fails fast with IllegalArgumentException before any signing call.
    Preconditions.checkArgument(StringUtils.isNotBlank(objectKey), "Invalid object key : %s", objectKey);
    try {
      // The key is appended as given, without encoding. For bucket b1 and key a/b.txt, the result
      // is the prefix followed by b1/a/b.txt?signature= and the signed value.
      return new StringBuilder(REST_API_URL_PREFIX).append(this.encapsulatingZOSBucket.getName()).append("/")
              .append(objectKey).append("?signature=").append(
                      StratusClientAPI.signObject(this.encapsulatingZOSBucket, objectKey)).toString();
    }
    catch (ZOSException e) {
      throw new ZCLException(e);
    }
  }

  private JSONObject addBucketName(JSONObject jsonObject) {
    // org.json's put returns the same JSONObject, so these helpers change their argument and allow
    // chaining.
    return jsonObject.put("bucketName", this.encapsulatingZOSBucket.getName());
  }

  private JSONObject addAdditionalMetaDataFetchParam(JSONObject jsonObject, boolean fetchAdditionalMetaData) {
    if (fetchAdditionalMetaData) {
      jsonObject.put("retrieveMeta", fetchAdditionalMetaData);
    }

    return jsonObject;
  }

  private JSONObject addPrefixParam(JSONObject jsonObject, String objectKeyPrefix) {
    Preconditions.checkArgument(StringUtils.isNotBlank(objectKeyPrefix), "Invalid object key prefix : %s",
            objectKeyPrefix);
    return jsonObject.put("prefix", objectKeyPrefix);
  }

  /**
   * Null in gives null out, so StratusAccessApi.getBucket can pass a missing headBucket result
   * straight through.
   */
  static Bucket wrap(ZOSBucket zosBucket) {
    Bucket bucket = null;
    if (zosBucket != null) {
      bucket = new Bucket(zosBucket);
    }

    return bucket;
  }

  /**
   * Optional settings are added only when set: versioned and defaultEncryption only when true,
   * owner only when non-null.
   */
  static JSONObject getAsJson(String name, boolean isVersioned, boolean isEncrypted, Long bucketOwnerZuid) {
    JSONObject bucketDetailsJson = new JSONObject();
    // The name gets the service prefix from StratusUtil, which throws ZCLException when no service
    // name is configured; dataspaceId comes from ServiceInfoHolder.
    bucketDetailsJson.put("bucketName", StratusUtil.getModifiedBucketName(name));
    bucketDetailsJson.put("dataspaceId", ServiceInfoHolder.getDataspaceName());
    if (isVersioned) {
      bucketDetailsJson.put("versioned", true);
    }

    if (isEncrypted) {
      bucketDetailsJson.put("defaultEncryption", true);
    }

    if (bucketOwnerZuid != null) {
      bucketDetailsJson.put("owner", bucketOwnerZuid);
    }
    return bucketDetailsJson;
  }

  @Override
  public String toString() {
    return "Bucket{" + "encapsulatingZOSBucket=" + encapsulatingZOSBucket + '}';
  }
}
