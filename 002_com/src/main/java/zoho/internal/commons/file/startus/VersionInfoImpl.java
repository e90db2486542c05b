/*
 * Adapts one version summary to VersionInfo, delegating each getter; ObjectImpl creates one per
 * summary as its version iterator advances.
 */
package zoho.internal.commons.file.startus;

import com.zoho.commons.file.stratus.VersionInfo;
import com.zoho.zos.commons.entity.object.VersionSummary;

import java.util.Date;

class VersionInfoImpl implements VersionInfo {

    private final VersionSummary encapsulatingVersionSummary;

    VersionInfoImpl(VersionSummary versionSummary) {
        this.encapsulatingVersionSummary = versionSummary;
    }

    @Override
    public String getVersionId() {
        return encapsulatingVersionSummary.getVersionId();
    }

    @Override
    public Long getContentLength() {
        // The content length is the summary's size field.
        return encapsulatingVersionSummary.getSize();
    }

    @Override
    public boolean isLatest() {
        return encapsulatingVersionSummary.isLatest();
    }

    @Override
    public Date getLastModifiedDate() {
        return encapsulatingVersionSummary.getLastModified();
    }

}
