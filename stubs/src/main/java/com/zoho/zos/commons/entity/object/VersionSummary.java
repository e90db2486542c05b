/*
 * Stand-in for the object-store SDK's summary of one version of an object key.
 */
package com.zoho.zos.commons.entity.object;

import java.util.Date;

public class VersionSummary {

    private final String versionId;
    private final Long size;
    private final boolean latest;
    private final Date lastModified;

    public VersionSummary(String versionId, Long size, boolean latest, Date lastModified) {
        this.versionId = versionId;
        this.size = size;
        this.latest = latest;
        this.lastModified = lastModified;
    }

    public String getVersionId() {
        return versionId;
    }

    public Long getSize() {
        return size;
    }

    public boolean isLatest() {
        return latest;
    }

    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public String toString() {
        return "VersionSummary{versionId=" + versionId + ", size=" + size + ", latest=" + latest + '}';
    }
}
