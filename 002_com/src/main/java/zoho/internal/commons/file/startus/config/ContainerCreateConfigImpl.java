/*
 * Collects options for creating a container through chained setters that each return this, and
 * exposes them through getters for the code that builds the create request.
 */
package zoho.internal.commons.file.startus.config;

import com.zoho.commons.file.stratus.config.ContainerCreateConfig;

import org.json.JSONObject;

public class ContainerCreateConfigImpl implements ContainerCreateConfig {

    private long ttl;
    private String version;
    private JSONObject metaData;

    public ContainerCreateConfigImpl () {
        // -1 is what getTTL reports when setTTL is never called.
        this.ttl = (long) -1;
    }

    @Override
    public ContainerCreateConfig setTTL(long ttlInSeconds) {
        this.ttl = ttlInSeconds;
        return this;
    }

    @Override
    public ContainerCreateConfig addMetaData(String key, String value )
    {
		// The metadata object is created on first use, so getMetaData returns null until
		// addMetaData is called; adding the same key again replaces the earlier value.
		if(metaData == null){
			metaData = new JSONObject();
		}
		metaData.put(key, value);
		return this;
    }

    public long getTTL()
    {
        return this.ttl;
    }

    public String getVersion() {
        return this.version;
    }

	public JSONObject getMetaData()
	{
		return this.metaData;
	}
}
