/*
 * Stand-in for the object-store SDK's container entity (one version of a named container).
 */
package com.zoho.zos.commons.entity.container;

import java.util.List;

import org.json.JSONObject;

import com.zoho.zos.commons.entity.element.ZOSElement;

public class ZOSContainer {

    private final String containerName;
    private final String versionId;
    private final String bucketName;
    private final String dataspaceId;
    private final JSONObject userMetadata;
    private final List<ZOSElement> elements;

    public ZOSContainer(String containerName, String versionId, String bucketName, String dataspaceId,
            JSONObject userMetadata, List<ZOSElement> elements) {
        this.containerName = containerName;
        this.versionId = versionId;
        this.bucketName = bucketName;
        this.dataspaceId = dataspaceId;
        this.userMetadata = userMetadata;
        this.elements = elements;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getDataspaceId() {
        return dataspaceId;
    }

    public JSONObject getUserMetadata() {
        return userMetadata;
    }

    public List<ZOSElement> getElements() {
        return elements;
    }
}
