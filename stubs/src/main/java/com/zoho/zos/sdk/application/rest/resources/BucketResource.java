/*
 * Stand-in for the object-store SDK's REST bucket resource.
 */
package com.zoho.zos.sdk.application.rest.resources;

public class BucketResource extends Resource {

    private final String bucketName;

    public BucketResource(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }
}
