/*
 * Declares the operations callers perform on one storage bucket: writing objects through a stream,
 * reading their metadata or content, copying, TTL changes, trashing, CORS rules, REST URL building
 * and container management. StratusAccessApi.getBucket hands out instances through
 * BucketImpl.wrap, or null when the bucket is missing. isVersioned, isEncrypted and the three Url
 * builders that take a base URL or nothing declare no exception, and every other method declares
 * ZOSException.
 */
package com.zoho.commons.file.stratus;

import com.zoho.commons.file.stratus.config.ContainerCreateConfig;
import com.zoho.commons.file.stratus.config.ContainerFetchConfig;
import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.pojo.cors.CorsRule;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;

public interface Bucket {
    
  /**
   * The return type is a boxed Boolean, so an implementation may return null instead of a definite
   * answer.
   */
  Boolean isVersioned();
  
  Boolean isEncrypted();
  
  /**
   * Content is supplied by writing to the returned stream, and ObjectCreateConfig carries the
   * creation options.
   */
  OutputStream createObject(String objectName, ObjectCreateConfig config) throws ZOSException;
  
  ObjectInfo getObjectInfo(String objectName) throws ZOSException;
  
  /**
   * The overloads add a version string and a flag for whether deleted objects count, and the
   * shorter forms leave both choices to the implementation.
   */
  ObjectInfo getObjectInfo(String objectName, boolean incDeletedObject) throws ZOSException;
  
  ObjectInfo getObjectInfo(String objectName, String version) throws ZOSException;
  
  ObjectInfo getObjectInfo(String objectName, String version, boolean incDeletedObject) throws ZOSException;
  
  boolean doesObjectExists(String objectName) throws ZOSException;
  
  boolean doesObjectExists(String objectName, String version) throws ZOSException;
  
  void copyObject(String objectName, Bucket destinationBucket) throws ZOSException;
  
  /**
   * The destination is another Bucket instance, so copies can cross buckets; duplicateObject below
   * takes no bucket, only a new name.
   */
  void copyObject(String sourceObjectName, Bucket destinationBucket, String destinationObjectName) throws ZOSException;
  
  void duplicateObject(String objectName, String destinationObjectName) throws ZOSException;
  
  ObjectInfoWithContent getObjectInfoWithContent(String objectName) throws ZOSException;
  
  ObjectInfoWithContent getObjectInfoWithContent(String objectName, boolean incDeletedObject) throws ZOSException;
  
  ObjectInfoWithContent getObjectInfoWithContent(String objectName, String version) throws ZOSException;
  
  ObjectInfoWithContent getObjectInfoWithContent(String objectName, String version, boolean incDeletedObject) throws ZOSException;
  
  List<ObjectInfo> getMultiObjectsInfo(String objectName) throws ZOSException;

  List<ObjectInfo> getMultiObjectsInfo(String objectName, boolean incDeletedObjectInfo) throws ZOSException;
  
  
  /**
   * The TTL is given in milliseconds, and resetObjectTTL takes no time value.
   */
  void updateObjectTTL(String objectName, long ttlTimeInMillis) throws ZOSException;

  void updateObjectTTL(String objectName, String version, long ttlTimeInMillis) throws ZOSException;
  
  void resetObjectTTL(String objectName) throws ZOSException;
  
  void resetObjectTTL(String objectName, String version) throws ZOSException;
  
  void trashObject(String objectName) throws ZOSException;
  
  void trashObject(String objectName, String version) throws ZOSException;
  
  void trashMultiObjects(String objectName) throws ZOSException;
  
  List<CorsRule> getCors() throws ZOSException;
  
  void putCors(CorsRule...rules) throws ZOSException;

  void updateCors(CorsRule... corsRules) throws ZOSException;

  void deleteCors() throws ZOSException;
  
  String getURLForRESTApi(String objectName) throws ZOSException;
  
  /**
   * Expiry is in seconds, and allowed origins come as a LinkedHashMap, which keeps insertion
   * order.
   */
  String getVHSignedPublicUrlForRESTApiObjectDownload(String vhAuthType, int expiryInSeconds, LinkedHashMap<String, String> allowedOrigins) throws ZOSException;

  String getVHSRESTApiObjectUrl(String baseURL);

  String getStratusResourceRESTApiObjectUrl(String baseURL);

  String getStratusResourceRESTApiZipObjectsUrl();
  
  Container createContainer(String containerName, ContainerCreateConfig config) throws ZOSException;

  Container getContainer(String containerName, ContainerFetchConfig config) throws ZOSException;

  void deleteContainer(String containerName, String version) throws ZOSException;

  /**
   * Container exposes getContainerName and getVersion, the same two values the other overload
   * takes.
   */
  void deleteContainer(Container container) throws ZOSException;
}
