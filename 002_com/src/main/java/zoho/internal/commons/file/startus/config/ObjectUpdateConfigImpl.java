/*
 * Holds update options for an object, a TTL in seconds and a version id, set through chained calls
 * that return this and read back through getters.
 */
package zoho.internal.commons.file.startus.config;

import com.zoho.commons.file.stratus.config.ObjectUpdateConfig;

public class ObjectUpdateConfigImpl implements ObjectUpdateConfig {

    private long ttl;
    private String version;

    public ObjectUpdateConfigImpl () {
        // getTTL reports -1 if setTTL is never called; version stays null until setVersion is
        // called.
        this.ttl =  (long) -1;
    }

    @Override
    public ObjectUpdateConfig setTTL(long ttlInSeconds) {
        this.ttl = ttlInSeconds;
        return this;
    }

    @Override
    public ObjectUpdateConfig setVersion(String versionId) {
        this.version = versionId;
        return this;
    }

    public long getTTL() {
        return this.ttl;
    }

    public String getVersion() {
        return this.version;
    }
}
