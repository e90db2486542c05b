/*
 * Fluent holder for container fetch options. retrieveMeta() sets a flag that cannot be cleared
 * again, setVersion stores a version id, and the getters hand both to the code that runs the
 * fetch.
 */
package zoho.internal.commons.file.startus.config;

import com.zoho.commons.file.stratus.config.ContainerFetchConfig;

public class ContainerFetchConfigImpl implements ContainerFetchConfig {
	private boolean retrieveMeta;
	/**
	 * Null until setVersion is called; a later call replaces the value, and passing null clears
	 * it.
	 */
	private String version;
	
	@Override
	public ContainerFetchConfig retrieveMeta() {
		this.retrieveMeta = true;
		return this;
	}
	
	@Override
	public ContainerFetchConfig setVersion(String versionId) {
		this.version = versionId;
		return this;
	}
	
	public boolean isRetrieveMeta() {
		return retrieveMeta;
	}
	
	public String getVersion() {
		return version;
	}
}
