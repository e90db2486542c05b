/*
 * Read-only view of one stored object: its id, key, current version, size, extra metadata and
 * timestamps. Listing or counting its versions can throw ZOSException.
 */
package com.zoho.commons.file.stratus;

import com.zoho.zos.sdk.application.exception.ZOSException;

import java.sql.Timestamp;
import java.util.Iterator;

public interface ObjectInfo {

    long getObjectId();

    String getObjectKey();

    /**
     * Identifies the latest version, which is the one getContentLength and getUpdatedAt describe.
     */
    String getCurrentVersionId();

    Iterator<VersionInfo> getAllVersionsInfo() throws ZOSException;

    int getNumberOfVersions() throws ZOSException;

    // latest version content-length
    Long getContentLength();

    String getAdditionalMetaData();

    // creation time of object
    Timestamp getCreatedAt();

    // latest version updated time
    long getUpdatedAt();

}
