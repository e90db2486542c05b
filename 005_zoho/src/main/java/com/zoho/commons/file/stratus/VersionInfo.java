package com.zoho.commons.file.stratus;

import java.util.Date;

/**
 * Represents information about a specific version of an object.
 */
public interface VersionInfo {

  /**
   * Returns the version identifier.
   *
   * @return the version identifier
   */
  String getVersionId();

  /**
   * Returns the content length of the version.
   *
   * @return the content length
   */
  Long getContentLength();

  /**
   * Returns true if this version is the latest version.
   *
   * @return true if this version is the latest version
   */
  boolean isLatest();

  /**
   * Returns the last modified date of this version.
   *
   * @return the last modified date
   */
  Date getLastModifiedDate();
}
