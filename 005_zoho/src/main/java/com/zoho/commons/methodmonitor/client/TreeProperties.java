/*
 * Holds the settings and shared objects for one request: its URI and zuid, a level constraint with
 * a separate enable flag, a DataStore, a map from MethodDetailsWrapper to InvocationMetrics, a
 * DirectBufferWrapper and a list of query commands. It has no logic of its own. Getters return the
 * stored references, so callers share and can change the same map and list. Unset fields stay
 * null, 0 or false.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.zohofinance.totido.instrument.devassist.DataManager.DataStore;

import java.util.HashMap;
import java.util.List;

public class TreeProperties {

	private String  requestUri;
	private long levelConstraint;
	/**
	 * This flag and levelConstraint are set separately, and nothing here links one to the other.
	 */
	private boolean enableLevelConstraint;
	private long zuid;

	private DataStore dataStore;
	private HashMap<MethodDetailsWrapper, InvocationMetrics> compareTreeMap;

	private DirectBufferWrapper buffer;

	/**
	 * This is a raw List, so its element types are not checked here, and whoever reads it must
	 * cast the elements.
	 */
	private List queryCommandList;

	public String getRequestUri() {
		return requestUri;
	}
	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}
	public long getLevelConstraint() {
		return levelConstraint;
	}
	public void setLevelConstraint(long levelConstraint) {
		this.levelConstraint = levelConstraint;
	}
	public boolean isEnableLevelConstraint() {
		return enableLevelConstraint;
	}
	public void setEnableLevelConstraint(boolean enableLevelConstraint) {
		this.enableLevelConstraint = enableLevelConstraint;
	}
	public HashMap<MethodDetailsWrapper, InvocationMetrics> getCompareTreeMap() {
		return compareTreeMap;
	}
	public void setCompareTreeMap(HashMap<MethodDetailsWrapper, InvocationMetrics> compareTreeMap) {
		this.compareTreeMap = compareTreeMap;
	}
	public long getZuid() {
		return zuid;
	}
	public void setZuid(long zuid) {
		this.zuid = zuid;
	}
	public DataStore getDataStore() {
		return dataStore;
	}
	public void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}
	public DirectBufferWrapper getBuffer() {
		return buffer;
	}
	public void setBuffer(DirectBufferWrapper buffer) {
		this.buffer = buffer;
	}

	public List getQueryCommandList() {
		return queryCommandList;
	}

	public void setQueryCommandList(List queryCommandList) {
		this.queryCommandList = queryCommandList;
	}
}
