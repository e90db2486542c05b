/*
 * Declares the object-store operations the method monitor uses to write JSON files, list and read
 * them back, and remove or create raw objects; CommonBeanImpl implements them.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.file.stratus.ObjectInfo;
import com.zoho.commons.file.stratus.config.ObjectCreateConfig;

import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

public interface CommonBean {

	void putMMFile(ObjectCreateConfig objectCreateConfig, JSONObject allVal, String fileName);

	List<ObjectInfo> getMMFiles();

	JSONObject getMMTree(String methodMonitorTreeFolder);

	void trashObject(final String objectName) throws Exception;

	OutputStream createObject(final String objectName, final ObjectCreateConfig config) throws Exception;

}
