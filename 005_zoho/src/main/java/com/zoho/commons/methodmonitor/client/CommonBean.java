/*
 * Contract for storing a JSON tree under a file name, listing the stored main-tree objects, and
 * loading one tree back by key.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.file.stratus.ObjectInfo;
import com.zoho.commons.file.stratus.ObjectParams;

import java.util.List;

import org.json.JSONObject;

public interface CommonBean {
    void putMMFile(ObjectParams objectInfo, JSONObject requestTree, String fileName) ;
    List<ObjectInfo> getMMFiles();
    JSONObject getMMTree(String key);
}
