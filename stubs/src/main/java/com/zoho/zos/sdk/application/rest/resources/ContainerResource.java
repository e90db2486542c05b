/*
 * Stand-in for the object-store SDK's REST container resource.
 */
package com.zoho.zos.sdk.application.rest.resources;

public class ContainerResource extends Resource {

    private final String bucketName;
    private final String containerName;
    private final String containerVersion;

    public ContainerResource(String bucketName, String containerName, String containerVersion) {
        this.bucketName = bucketName;
        this.containerName = containerName;
        this.containerVersion = containerVersion;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getContainerVersion() {
        return containerVersion;
    }
}
