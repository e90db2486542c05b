/*
 * Stand-in for the object-store SDK's REST zip-download resource (the SDK spells getBuketName so).
 */
package com.zoho.zos.sdk.application.rest.resources;

import java.util.Collections;
import java.util.List;

public class ZipObjectsResource extends Resource {

    private final String bucketName;
    private final List<String> prefix;
    private final List<ObjectVersion> objectVersionList;

    public ZipObjectsResource(String bucketName, List<String> prefix, List<ObjectVersion> objectVersionList) {
        this.bucketName = bucketName;
        this.prefix = prefix != null ? prefix : Collections.emptyList();
        this.objectVersionList = objectVersionList != null ? objectVersionList : Collections.emptyList();
    }

    public String getBuketName() {
        return bucketName;
    }

    public List<String> getPrefix() {
        return prefix;
    }

    public List<ObjectVersion> getObjectVersionList() {
        return objectVersionList;
    }
}
