/*
 * Fluent holder for object creation options, filled through the interface's chained setters and
 * read back through the getters. overwriteExisting() and disableCompression() only ever switch
 * their flags on.
 */
package zoho.internal.commons.file.startus.config;

import com.zoho.commons.file.stratus.config.ObjectCreateConfig;

public class ObjectCreateConfigImpl implements ObjectCreateConfig {
	/**
	 * Starts at -1 and is returned unchanged by getTTL when setTTL was never called.
	 */
	private long ttl = -1;
	private String metaData;
	private boolean overwriteExisting;
	private long owner = -1;
	private boolean compressionDisabled;
	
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
		this.overwriteExisting = true;
		return this;
	}
	
	@Override
	public ObjectCreateConfig setOwner(long ownerZuid) {
		this.owner = ownerZuid;
		return this;
	}
	
	@Override
	public ObjectCreateConfig disableCompression() {
		this.compressionDisabled = true;
		return this;
	}
	
	public boolean isOverwriteExisting() {
		return overwriteExisting;
	}
	
	public long getTTL() {
		return ttl;
	}
	
	public String getMetaData() {
		return metaData;
	}
	
	public long getOwner() {
		return owner;
	}
	
	/**
	 * Only a positive id counts, so both the -1 default and an explicit setOwner(0) report no
	 * owner while getOwner still returns that value.
	 */
	public boolean hasOwner() {
		return owner > 0;
	}
	
	public boolean isCompressionDisabled() {
		return compressionDisabled;
	}
}
