/*
 * Contract for saving JSON trees as stored files under a key, listing those files, and reading one
 * back as JSON.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.file.stratus.ObjectInfo;
import com.zoho.commons.file.stratus.config.ObjectCreateConfig;

import java.util.List;

import org.json.JSONObject;

public interface CommonBean {

  void putMMFile(ObjectCreateConfig objectCreateConfig, JSONObject requestTree,String key);

  List<ObjectInfo> getMMFiles();

  JSONObject getMMTree(String key);
}
