package com.zoho.commons.file.stratus;

import com.zoho.zos.commons.entity.object.VersionSummary;

import java.util.Date;

/**
 * The VersionInfoImpl class represents information about a version of an object.
 * It encapsulates details such as version ID, content length, whether it is the latest version,
 * and the last modified date.
 */
class VersionInfoImpl implements VersionInfo {

  private final VersionSummary encapsulatingVersionSummary;

  /**
   * Create a VersionInfoImpl instance by encapsulating a VersionSummary object.
   *
   * @param encapsulatingVersionSummary The VersionSummary object to encapsulate.
   */
  VersionInfoImpl(VersionSummary encapsulatingVersionSummary) {
    // The summary is stored as given; every getter reads from it directly.
    this.encapsulatingVersionSummary = encapsulatingVersionSummary;
  }

  /**
   * Get the version ID associated with this object version.
   *
   * @return The version ID.
   */
  @Override
  public String getVersionId() {
    return encapsulatingVersionSummary.getVersionId();
  }

  /**
   * Get the content length of the object version in bytes.
   *
   * @return The content length in bytes.
   */
  @Override
  public Long getContentLength() {
    // The summary's size is exposed as the content length in bytes.
    return encapsulatingVersionSummary.getSize();
  }

  /**
   * Check if this object version is the latest (current) version.
   *
   * @return True if it is the latest version; false otherwise.
   */
  @Override
  public boolean isLatest() {
    // Comes from the summary, so the flag reflects the moment the version list was fetched.
    return encapsulatingVersionSummary.isLatest();
  }

  /**
   * Get the last modified date of the object version.
   *
   * @return The last modified date.
   */
  @Override
  public Date getLastModifiedDate() {
    // Returned as the summary's Date object, without conversion.
    return encapsulatingVersionSummary.getLastModified();
  }
}
