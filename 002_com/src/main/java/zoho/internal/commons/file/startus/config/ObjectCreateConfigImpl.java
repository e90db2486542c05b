/*
 * Holds options for creating an object, namely a TTL in seconds, a metadata string and an
 * overwrite flag, all set through chained calls and read back through getters.
 */
package zoho.internal.commons.file.startus.config;

import com.zoho.commons.file.stratus.config.ObjectCreateConfig;

public class ObjectCreateConfigImpl implements ObjectCreateConfig {

    private long ttl;
    private String metaData;
    private boolean overwriteExisting;

    public ObjectCreateConfigImpl ()
    {
        // getTTL returns -1 when setTTL is never called.
        this.ttl = (long) -1;
    }

    @Override
    public ObjectCreateConfig setTTL(long ttlInSeconds) {
        this.ttl = ttlInSeconds;
        return this;
    }

    @Override
    public ObjectCreateConfig setMetaData(String metaData) {
        this.metaData = metaData;
        return this;
    }

    @Override
    public ObjectCreateConfig overwriteExisting() {
        // Once set, the flag stays true; no call clears it.
        this.overwriteExisting = true;
        return this;
    }

    public boolean isOverwriteExisting() {
        return this.overwriteExisting;
    }

    public long getTTL() {
        return ttl;
    }

    public String getMetaData()
    {
        return metaData;
    }
}
