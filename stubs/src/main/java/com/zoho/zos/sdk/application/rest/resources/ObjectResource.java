/*
 * Stand-in for the object-store SDK's REST object resource.
 */
package com.zoho.zos.sdk.application.rest.resources;

import java.util.Optional;

public class ObjectResource extends Resource {

    private final String bucketName;
    private final String objectKey;
    private final String objectVersion;

    public ObjectResource(String bucketName, String objectKey, String objectVersion) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        this.objectVersion = objectVersion;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public Optional<String> getObjectVersion() {
        return Optional.ofNullable(objectVersion);
    }
}
