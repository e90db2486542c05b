/*
 * Stand-in for the object-store SDK's key and version pair of a zip-download request.
 */
package com.zoho.zos.sdk.application.rest.resources;

public class ObjectVersion {

    private final String key;
    private final String version;

    public ObjectVersion(String key, String version) {
        this.key = key;
        this.version = version;
    }

    public String getKey() {
        return key;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return key + (version != null ? "@" + version : "");
    }
}
