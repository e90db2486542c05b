/*
 * Holds fetch options for an object: retrieveMeta turns a flag on for good, and setVersion stores
 * a version id. Both return this so calls can be chained, and the getters read the values back.
 */
package zoho.internal.commons.file.startus.config;

import com.zoho.commons.file.stratus.config.ObjectFetchConfig;

public class ObjectFetchConfigImpl implements ObjectFetchConfig {

    private boolean retrieveMeta;
    private String version;

    @Override
    public ObjectFetchConfig retrieveMeta() {
        this.retrieveMeta = true;
        return this;
    }

    @Override
    public ObjectFetchConfig setVersion(String versionId) {
        this.version = versionId;
        return this;
    }

    public boolean isRetrieveMeta() {
        return this.retrieveMeta;
    }

    public String getVersion() {
        return this.version;
    }
}
