package com.zoho.commons.file.stratus;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.zoho.commons.io.ZCLInputStream;
import com.zoho.zos.commons.entity.object.VersionSummary;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The ObjectImpl class represents an object with associated metadata and versioning information.
 */
class ObjectImpl implements ObjectInfoWithContent, ObjectParams {
  /**
   * Builder fields used by getAsJson. The getters read the wrapped ZOSObject instead, so one
   * instance acts either as request parameters or as a view of a stored object.
   */
  private String key;
  private String version;
  /**
   * Boxed so that "never set" (null) differs from an explicit false; getAsJson treats both the
   * same.
   */
  private Boolean isOverwrite;
  private Long ttlInSeconds;
  private String additionalMetaData;
  /**
   * Filled on first use by getAllVersionsInfo or getNumberOfVersions, then reused for the life of
   * this instance.
   */
  private List<VersionSummary> allVersionSummary;
  /**
   * Set only by wrap. Instances from ObjectParams.instance() leave it null.
   */
  private ZOSObject encapsulatingZOSObject;

  /**
   * Set the key of the object.
   *
   * @param key the key of the object
   * @return the modified ObjectImpl instance
   */
  ObjectImpl setKey(String key) {
    // A blank key is rejected here, so getAsJson only ever sends a non-blank key.
    Preconditions.checkArgument(StringUtils.isNotBlank(key), "Invalid object key : %s", key);
    this.key = key;
    return this;
  }

  /**
   * Set the version of the object.
   *
   * @param version the version of the object
   * @return the modified ObjectImpl instance
   */
  ObjectImpl setVersion(String version) {
    Preconditions.checkArgument(StringUtils.isNotBlank(version), "Invalid object version : %s", version);
    this.version = version;
    return this;
  }

  /**
   * Set the flag indicating whether to overwrite an existing object.
   *
   * @param overwriteExisting true to overwrite an existing object, false otherwise
   * @return the modified ObjectImpl instance
   */
  @Override
  public ObjectImpl setOverwriteExisting(boolean overwriteExisting) {
    this.isOverwrite = overwriteExisting;
    return this;
  }

  /**
   * Set the time-to-live (TTL) of the object in seconds.
   *
   * @param ttlInSeconds the time-to-live of the object in seconds
   * @return the modified ObjectImpl instance
   */
  @Override
  public ObjectImpl setTTL(long ttlInSeconds) {
    // Minimum is 5 * 60 = 300 seconds. For example, 299 throws IllegalArgumentException and 300 is
    // accepted.
    Preconditions.checkArgument(ttlInSeconds >= 5 * 60,"Invalid ttl : %s , ttl should be >=300",ttlInSeconds);
    this.ttlInSeconds = ttlInSeconds;
    return this;
  }

  /**
   * Add additional metadata to the object.
   *
   * @param metaData the additional metadata
   * @return the modified ObjectImpl instance
   */
  @Override
  public ObjectImpl addAdditionalMetaData(String metaData) {
    // Blank metadata is rejected. A second call replaces the earlier value rather than appending
    // to it.
    Preconditions.checkArgument(StringUtils.isNotBlank(metaData));
    this.additionalMetaData = metaData;
    return this;
  }

  /**
   * Get the ID of the object.
   *
   * @return the ID of the object
   */
  @Override
  public long getObjectId() {
    // Needs an instance built by wrap. On a params-only instance the wrapped object is null and
    // this throws NullPointerException.
    return encapsulatingZOSObject.getId();
  }

  /**
   * Get the key of the object.
   *
   * @return the key of the object
   */
  @Override
  public String getObjectKey() {
    return encapsulatingZOSObject != null ? encapsulatingZOSObject.getKey() : null;
  }

  /**
   * Get the current version ID of the object.
   *
   * @return the current version ID of the object
   */
  @Override
  public String getCurrentVersionId() {
    // Same precondition as getObjectId: only instances from wrap have a wrapped object.
    return encapsulatingZOSObject.getVersion();
  }

  /**
   * Get the additional metadata of the object.
   *
   * @return the additional metadata of the object
   */
  @Override
  public String getAdditionalMetaData() {
    // For a wrapped object, the stored user metadata wins. Otherwise this returns the value given
    // to addAdditionalMetaData.
    return encapsulatingZOSObject != null ? encapsulatingZOSObject.getObjectUserMetadata() : additionalMetaData;
  }

  /**
   * Get the creation timestamp of the object.
   *
   * @return the creation timestamp of the object
   */
  @Override
  public Timestamp getCreatedAt() {
    return encapsulatingZOSObject != null ? encapsulatingZOSObject.getCreatedAt() : null;
  }

  /**
   * Get an iterator over all versions of the object.
   *
   * @return an iterator over all versions of the object
   * @throws ZOSException if an error occurs while retrieving version information
   */
  @Override
  public Iterator<VersionInfo> getAllVersionsInfo() throws ZOSException {
    // Fetched once. Versions added after the first call are not seen by this instance.
    if (allVersionSummary == null) {
      allVersionSummary = getAllVersionSummary();
    }
    // Each call returns a fresh, lazily converted iterator over the same cached list.
    return Iterators.transform(allVersionSummary.iterator(), VersionInfoImpl::new);
  }

  /**
   * Get the number of versions of the object.
   *
   * @return the number of versions of the object
   * @throws ZOSException if an error occurs while retrieving version information
   */
  @Override
  public int getNumberOfVersions() throws ZOSException {
    // Shares the cache with getAllVersionsInfo, so the count and the iterator always describe the
    // same snapshot.
    if (allVersionSummary == null) {
      allVersionSummary = getAllVersionSummary();
    }
    return allVersionSummary.size();
  }

  /**
   * Get the content length of the object.
   *
   * @return the content length of the object
   */
  @Override
  public Long getContentLength() {
    return encapsulatingZOSObject != null ? encapsulatingZOSObject.getContentLength() : null;
  }

  /**
   * Get the input stream containing the content of the object.
   *
   * @return the input stream containing the content of the object
   */
  @Override
  public InputStream getContentStream() {
    // Returns null when nothing is wrapped or the wrapped object carries no content. Otherwise the
    // content is wrapped in ZCLInputStream.
    return encapsulatingZOSObject != null && encapsulatingZOSObject.getObjectContent() != null ? ZCLInputStream.wrap(encapsulatingZOSObject.getObjectContent()) : null;
  }

  /**
   * Retrieve a list of all version summaries for the object.
   *
   * @return a list of all version summaries for the object
   * @throws ZOSException if an error occurs while retrieving version information
   */
  private List<VersionSummary> getAllVersionSummary() throws ZOSException {
    JSONObject jsonObject = new JSONObject();
    // Needs a wrapped object that has a bucket; the query is bucket name plus key.
    jsonObject.put("bucketName", encapsulatingZOSObject.getBucket().getName());
    jsonObject.put("key", encapsulatingZOSObject.getKey());
    // Read-only, so callers cannot alter the cached list through the iterator.
    return Collections.unmodifiableList(StratusClientAPI.listKeyVersions(jsonObject));
  }

  /**
   * Wrap a given ZOSObject in an ObjectImpl instance.
   *
   * @param zosObject the ZOSObject to wrap
   * @return the wrapped ObjectImpl instance
   */
  static ObjectImpl wrap(ZOSObject zosObject) {
    // A null ZOSObject yields a null ObjectImpl rather than an empty wrapper.
    ObjectImpl object = null;
    if (zosObject != null) {
      object = new ObjectImpl();
      object.encapsulatingZOSObject = zosObject;
    }
    return object;
  }

  /**
   * Get the JSON representation of the object.
   *
   * @return the JSON representation of the object
   */
  JSONObject getAsJson() {
    JSONObject objectDetailsJson = new JSONObject();
    // setKey must have been called first, or this throws NullPointerException.
    objectDetailsJson.put("key", Objects.requireNonNull(key));

    if (StringUtils.isNotBlank(version)) {
      objectDetailsJson.put("version", version);
    }

    // "overwrite" is only sent when true; unset and false are both omitted.
    if (isOverwrite != null && isOverwrite) {
      objectDetailsJson.put("overwrite", isOverwrite);
    }

    // Any TTL set through setTTL is at least 300, so this only drops the unset case.
    if (ttlInSeconds != null && ttlInSeconds > 0) {
      objectDetailsJson.put("ttl", ttlInSeconds);
    }

    if (StringUtils.isNotBlank(additionalMetaData)) {
      objectDetailsJson.put("userMetadata", additionalMetaData);
    }

    return objectDetailsJson;
  }

  /**
   * Get the string representation of the ObjectImpl.
   *
   * @return the string representation of the ObjectImpl
   */
  @Override
  public String toString() {
    return "ObjectImpl{" + "key='" + (encapsulatingZOSObject != null ? encapsulatingZOSObject.getKey() : key) + '\'' + ", version='" + (encapsulatingZOSObject != null ? encapsulatingZOSObject.getVersion() : version) + '\'' + ", isOverwrite=" + isOverwrite + ", ttlInSeconds=" + ttlInSeconds + ", additionalMetaData=" + (encapsulatingZOSObject != null ? encapsulatingZOSObject.getObjectUserMetadata() : additionalMetaData) + ", allVersionSummary=" + allVersionSummary + ", encapsulatingZOSObject=" + encapsulatingZOSObject + '}';
  }
}
