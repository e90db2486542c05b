package com.zoho.commons.file.stratus;

import com.zoho.zos.sdk.application.exception.ZOSException;

import java.sql.Timestamp;
import java.util.Iterator;

/**
 * Represents information about an object.
 */
public interface ObjectInfo {

  /**
   * Returns the unique identifier of the object.
   *
   * @return the object ID
   */
  long getObjectId();

  /**
   * Returns the key (unique identifier within a bucket) of the object.
   *
   * @return the object key
   */
  String getObjectKey();

  /**
   * Returns the current version ID of the object.
   *
   * @return the current version ID
   */
  String getCurrentVersionId();

  /**
   * Returns an iterator over the information of all versions of the object.
   *
   * @return an iterator over version information
   * @throws ZOSException If an error occurs while retrieving version information
   */
  Iterator<VersionInfo> getAllVersionsInfo() throws ZOSException;

  /**
   * Returns the total number of versions of the object.
   *
   * @return the number of versions
   * @throws ZOSException If an error occurs while retrieving version information
   */
  int getNumberOfVersions() throws ZOSException;

  /**
   * Returns the content length of the object.
   *
   * @return the content length
   */
  Long getContentLength();

  /**
   * Returns the additional metadata associated with the object.
   *
   * @return the additional metadata
   */
  String getAdditionalMetaData();

  /**
   * Returns the timestamp when the object was created.
   *
   * @return the creation timestamp
   */
  Timestamp getCreatedAt();
}
